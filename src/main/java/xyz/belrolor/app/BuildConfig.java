package xyz.belrolor.app;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "xyz.belrolor.app";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 93;
    public final static String VERSION_NAME = "1.78";
    public final static String API_BASE = "https://api.newsapp.example";
    public final static String WEB_BASE = "https://newsapp.example";
    public final static String NEWS_BASE = "https://news.newsapp.example";
}
