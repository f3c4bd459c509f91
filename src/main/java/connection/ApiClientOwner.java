package connection;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

// ==========================================================================
// API クライアントの持ち主: コンテキスト、ハンドラー、Google Play 開発者サービスの可用性
// ==========================================================================
final class ApiClientOwner {

    Context context;

    Handler handler;

    GoogleApiAvailabilityLight availability;
}
