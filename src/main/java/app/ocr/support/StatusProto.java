package app.ocr.support;

public final class StatusProto extends LiteMessage {
    private static final StatusProto DEFAULT_INSTANCE = new StatusProto();
    private int bitField0;
    private StatusInfoProto status;
    private int flags;

    static {
        LiteMessage.registerDefault(StatusProto.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage argument) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new StatusProto();
            case 4:
                return new StatusProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
