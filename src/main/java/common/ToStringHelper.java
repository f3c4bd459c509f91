package common;

import java.util.ArrayList;

// ==========================================================================
// 文字列表現 「クラス名{名前=値, ...}」 を組み立てる
// ==========================================================================
public final class ToStringHelper {

    private final Object instance;

    private final ArrayList<String> fields = new ArrayList<>();

    ToStringHelper(final Object instance) {

        this.instance = instance;
    }

    // ----------------------------------------------------------------------
    // 項目追加
    // ----------------------------------------------------------------------
    public final ToStringHelper
    add(final Object value, final String name) {

        fields.add(name + "=" + value);
        return this;
    }

    // ----------------------------------------------------------------------
    // 文字列表現
    // ----------------------------------------------------------------------
    @Override
    public final String
    toString() {

        return instance.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
    }
}
