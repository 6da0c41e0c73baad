package app.ocr.support;

public final class EventListenerProto extends LiteMessage {
    private static final EventListenerProto DEFAULT_INSTANCE = new EventListenerProto();
    private ProtoList listeners = ProtoArrayList.EMPTY;

    static {
        LiteMessage.registerDefault(EventListenerProto.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage argument) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", EventListenerEntryProto.class});
            case 3:
                return new EventListenerProto();
            case 4:
                return new EventListenerProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
