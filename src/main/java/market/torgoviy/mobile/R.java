package market.torgoviy.mobile;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7F010000;
        private mipmap() {}
    }
}
