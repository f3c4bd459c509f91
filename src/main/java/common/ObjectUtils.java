package common;

import java.util.Objects;

// ==========================================================================
public final class ObjectUtils {

    // ----------------------------------------------------------------------
    // 等価判定 (どちらも null なら等しい)
    // ----------------------------------------------------------------------
    public static boolean
    equal(final Object a, final Object b) {

        return Objects.equals(a, b);
    }

    // ----------------------------------------------------------------------
    // 文字列表現の組み立て開始
    // ----------------------------------------------------------------------
    public static ToStringHelper
    toStringHelper(final Object object) {

        return new ToStringHelper(object);
    }
}
