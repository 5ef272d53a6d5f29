package app.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

/**
 * Parcelable wrapper around an IResultReceiver binder. Results sent through the binder from any
 * process end up in onReceiveResult of the instance that made the stub.
 */
public class ResultReceiver
implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator(){

        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int n) {
            return new ResultReceiver[n];
        }
    };
    IResultReceiver binder;
    final Handler handler;
    final boolean isLocal = false;

    /**
     * Copies read from a parcel carry only the binder proxy, and their handler is always null.
     */
    ResultReceiver(Parcel in) {
        this.handler = null;
        this.binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does nothing by default, so results are dropped unless a subclass overrides this.
     */
    protected void onReceiveResult(int n, Bundle bundle) {
    }

    @Override
    public void writeToParcel(Parcel parcel, int n) {
        Object object = this;
        // Locking on this keeps two concurrent writes from each making a stub, so every parcel
        // carries the same binder.
        synchronized (object) {
            // The binder stub is created lazily the first time this receiver is sent
            if (this.binder == null) {
                this.binder = new ReceiverStub();
            }
            parcel.writeStrongBinder(this.binder.asBinder());
            return;
        }
    }

    class ReceiveRunnable
    implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ReceiveRunnable(int n, Bundle bundle) {
            this.resultCode = n;
            this.resultData = bundle;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    class ReceiverStub
    extends IResultReceiver.Stub {
        ReceiverStub() {
        }

        @Override
        public void send(int resultCode, Bundle resultData) {
            ResultReceiver resultReceiver = ResultReceiver.this;
            Handler handler = resultReceiver.handler;
            // Deliver on the handler's thread when one is set, otherwise directly
            if (handler != null) {
                // The runnable holds the code and bundle until the handler's thread runs it.
                handler.post(resultReceiver.new ReceiveRunnable(resultCode, resultData));
            } else {
                resultReceiver.onReceiveResult(resultCode, resultData);
            }
        }
    }

}
