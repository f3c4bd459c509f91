package app.filter;

/**
 * リクエスト：レジストレーションID
 */
public final class RegistrationIdRequest extends AffiliateRequest {
    public String registrationId;
}
