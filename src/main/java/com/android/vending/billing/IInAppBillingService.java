/*
 * The app's in-app billing AIDL interface (IInAppBillingService.aidl, billing API v3), in the Java form
 * the aidl tool generates, with only the methods the app calls. The transaction codes are those of the
 * full v3 interface (isBillingSupported is FIRST_CALL_TRANSACTION + 0), so the Play Store understands them.
 */
package com.android.vending.billing;

public interface IInAppBillingService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IInAppBillingService
    {
        /**
         * The interface token. The proxy writes it first in every request, and enforceInterface
         * checks it, so it must equal the name the service answers to.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface return this object when a caller
            // in the same process calls asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.vending.billing.IInAppBillingService interface,
         * generating a proxy if needed.
         */
        public static com.android.vending.billing.IInAppBillingService asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process returns the local object, so calls skip Parcels. A
            // remote binder, such as the Play Store's, is wrapped in a Proxy that marshals each
            // call.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.android.vending.billing.IInAppBillingService))) {
                return ((com.android.vending.billing.IInAppBillingService) iin);
            }
            return new com.android.vending.billing.IInAppBillingService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            // Dispatches on the numeric code only, so codes must match the caller's numbering
            // exactly.
            switch (code) {
                // Answers the descriptor query that binder clients may send before any other call.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getSkuDetails:
                {
                    // Throws SecurityException when the request's token is not DESCRIPTOR, before
                    // any argument is read.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Arguments are read in the same order the proxy writes them: version,
                    // package, type, and then the optional Bundle.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    android.os.Bundle _arg3;
                    // A nullable Bundle is preceded by an int marker: 0 means null, and anything
                    // else means a Bundle follows.
                    if ((0 != data.readInt())) {
                        _arg3 = android.os.Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg3 = null;
                    }
                    android.os.Bundle _result = this.getSkuDetails(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // The result uses the same marker: 1 and then the Bundle, or just 0 for null.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // The flag marks the Bundle as a return value, letting the writer release
                        // resources it no longer needs.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getBuyIntent:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // This call takes no Bundle, so all five arguments read as plain values, in
                    // the proxy's order of version, package, sku, type and payload.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    java.lang.String _arg4;
                    _arg4 = data.readString();
                    android.os.Bundle _result = this.getBuyIntent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                {
                    // Unknown codes go to Binder's own handling, which answers the standard system
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.android.vending.billing.IInAppBillingService
        {
            /**
             * The remote binder this proxy sends every call through; asBinder hands it back so
             * callers can watch it or compare it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException
            {
                // Parcels come from a shared pool. The finally block recycles both, including when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    // The token must be the first thing written, because the stub's
                    // enforceInterface reads it before anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    // Writes the same null marker that onTransact reads back.
                    if ((skusBundle != null)) {
                        _data.writeInt(1);
                        skusBundle.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call: it returns only once the service
                    // has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getSkuDetails, _data, _reply, 0);
                    // Rethrows any exception the service reported, before the result marker is
                    // read.
                    _reply.readException();
                    // A 0 marker means the service returned null, and null is passed back to the
                    // caller.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    // The five values are written in the order the stub reads them; reordering one
                    // side without the other would shift every argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(sku);
                    _data.writeString(type);
                    _data.writeString(developerPayload);
                    // Blocks like getSkuDetails; a dead remote process surfaces as a
                    // RemoteException to the caller.
                    mRemote.transact(Stub.TRANSACTION_getBuyIntent, _data, _reply, 0);
                    _reply.readException();
                    // The returned Bundle, when present, holds the response code and possibly the
                    // purchase PendingIntent described on the interface method.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    // Recycled in reverse order of obtaining, whether the call succeeded or threw.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * These numbers, not the method names, identify each call across processes, so they must
         * stay at these offsets for the service to run the intended method.
         */
        static final int TRANSACTION_getSkuDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getBuyIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    /**
     * Provides details of a list of SKUs. The bundle holds the SKUs under "ITEM_ID_LIST". Answers a bundle
     * with "RESPONSE_CODE" (0 = OK) and, on success, "DETAILS_LIST": one JSON string per SKU
     * (productId, type, price, title, description).
     */
    public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException;

    /**
     * Returns a pending intent to launch the purchase flow for an in-app item: a bundle with "RESPONSE_CODE"
     * (0 = OK, 7 = item already owned) and, on success, the PendingIntent "BUY_INTENT", whose result carries
     * "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE".
     */
    public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException;
}
