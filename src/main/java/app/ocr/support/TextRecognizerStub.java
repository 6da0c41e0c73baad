package app.ocr.support;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TextRecognizerStub extends BaseBinder implements RecognizerCreator {
    public static RecognizerCreator asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.mlkit.vision.text.aidls.ITextRecognizerCreator");
        return queryLocalInterface instanceof RecognizerCreator ? (RecognizerCreator) queryLocalInterface : new RecognizerCreatorProxy(iBinder);
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply) throws RemoteException {
        if (code == 1) {
            RemoteObjectWrapper wrapper = WrapperBinder.fromBinder(parcel.readStrongBinder());
            ParcelChecks.checkFullyRead(parcel);
            RemoteTextRecognizer newTextRecognizer = newTextRecognizer(wrapper);
            reply.writeNoException();
            reply.writeStrongBinder(newTextRecognizer == null ? null : ((BaseBinder) newTextRecognizer).asBinder());
            return true;
        }
        if (code != 2) {
            return false;
        }
        RemoteObjectWrapper wrapper = WrapperBinder.fromBinder(parcel.readStrongBinder());
        int marker = ParcelChecks.MARKER;
        RecognizerOptionsParcel options = (RecognizerOptionsParcel) (parcel.readInt() == 0 ? null : RecognizerOptionsParcel.CREATOR.createFromParcel(parcel));
        ParcelChecks.checkFullyRead(parcel);
        RemoteTextRecognizer newTextRecognizerWithOptions = newTextRecognizerWithOptions(wrapper, options);
        reply.writeNoException();
        reply.writeStrongBinder(newTextRecognizerWithOptions == null ? null : ((BaseBinder) newTextRecognizerWithOptions).asBinder());
        return true;
    }

    public TextRecognizerStub(String str) {
        super(str);
    }
}
