package app.ocr.support;

public final class ByteValueProto extends LiteMessage {
    private static final ByteValueProto DEFAULT_INSTANCE = new ByteValueProto();
    private int bitField0;
    private OptionsProto options;
    private ProtoList primaryList = ProtoArrayList.EMPTY;
    private ProtoList secondaryList = primaryList;

    static {
        LiteMessage.registerDefault(ByteValueProto.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage argument) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", EntryProto.class, "", ExtraEntryProto.class});
            case 3:
                return new ByteValueProto();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
