package app.ocr.support;

public final class ModelProto extends LiteMessage {
    private static final ModelProto DEFAULT_INSTANCE = new ModelProto();
    private ProtoList items = ProtoArrayList.EMPTY;

    static {
        LiteMessage.registerDefault(ModelProto.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage argument) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", ModelEntryProto.class});
            case 3:
                return new ModelProto();
            case 4:
                return new ModelProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
