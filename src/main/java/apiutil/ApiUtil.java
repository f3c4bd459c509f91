/*
 * Static helper holder; ApiClientManager's constructor calls unsupported(), which hands a new
 * SettingsBuilder an empty scope set.
 */
package apiutil;

import java.util.Collections;

import common.SettingsBuilder;

// ==========================================================================
public final class ApiUtil {

    // 空集合を渡した後、常に例外を送出する
    public static void unsupported() {

        new SettingsBuilder().setScopes(Collections.emptySet());

        throw null;
    }
}
