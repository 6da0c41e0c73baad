package app.ocr.support;

public final class ResultProto extends LiteMessage {
    private static final ResultProto DEFAULT_INSTANCE = new ResultProto();
    private int bitField0;
    private int count;
    private String text = "";
    private ProtoList items = ProtoArrayList.EMPTY;

    static {
        LiteMessage.registerDefault(ResultProto.class, DEFAULT_INSTANCE);
    }

    public static ResultProto parseFrom(byte[] data, ProtoExtensionRegistry extensionRegistry) throws ProtoParseException {
        return (ResultProto) LiteMessage.parseBytes(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage argument) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ResultItemProto.class});
            case 3:
                return new ResultProto();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public final int getCount() {
        return count;
    }

    public final String getText() {
        return text;
    }

    public final ProtoList getItems() {
        return items;
    }
}
