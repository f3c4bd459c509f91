package jp.jalnoren.familysmile;

import android.os.Binder;

/**
 * サービス結合用のBinder。
 *
 */
public final class ServiceBinder extends Binder
{

}
