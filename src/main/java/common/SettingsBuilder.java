package common;

import java.util.Collection;
import java.util.HashSet;

// ==========================================================================
// クライアント設定の組み立て
// ==========================================================================
public final class SettingsBuilder {

    private final HashSet scopes = new HashSet();

    // ----------------------------------------------------------------------
    // スコープ追加
    // ----------------------------------------------------------------------
    public final SettingsBuilder
    setScopes(final Collection scopes) {

        this.scopes.addAll(scopes);
        return this;
    }
}
