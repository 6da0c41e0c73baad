package app.ocr.support;

public final class ConfigProto extends LiteMessage {
    private static final ConfigProto DEFAULT_INSTANCE = new ConfigProto();
    private int bitField0;
    private ConfigOptionsProto config;
    private byte memoizedIsInitialized = 2;
    private String name = "";
    private String value = "";

    static {
        LiteMessage.registerDefault(ConfigProto.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage argument) {
        switch (method - 1) {
            case 0:
                return (byte) memoizedIsInitialized;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new ConfigProto();
            case 4:
                return new StatusProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = argument == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
