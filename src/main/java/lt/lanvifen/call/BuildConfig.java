package lt.lanvifen.call;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
