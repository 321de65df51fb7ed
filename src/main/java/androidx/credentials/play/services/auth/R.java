package androidx.credentials.play.services.auth;

public final class R {
  private R() {}

  /** Style resources. */
  public static final class style {
    @androidx.annotation.StyleRes public static final int Theme_Hidden = 2131820971;
    private style() {}
  }
}
