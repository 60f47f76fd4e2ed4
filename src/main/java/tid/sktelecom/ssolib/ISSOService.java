/*
 * Carries the SSO service calls between processes. A client turns a binder into an ISSOService
 * with asInterface. The Proxy writes the interface token and the arguments into a Parcel and sends
 * them under the method's transaction code. On the serving side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls its own implementation and writes the result. Both
 * sides must agree on each code and on the order and types of its arguments, or values land in the
 * wrong parameters.
 */
package tid.sktelecom.ssolib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The SSO apps' shared service (ReceiverService), as its AIDL interface would generate it: a Stub
 * that serves the calls and a Proxy that makes them across processes.
 */
public interface ISSOService extends IInterface {
    String DESCRIPTOR = "tid.sktelecom.ssolib.ISSOService";

    String ssoGetSdkVersion() throws RemoteException;

    String ssoSyncToken(int choice, String token) throws RemoteException;

    String[] ssoGetTokenInfoAllFor3rdPartyApp(String sdkVersion, String encRequest) throws RemoteException;

    String[] ssoGetTokenInfoAll(String sdkVersion) throws RemoteException;

    String[] ssoPutTokenInfoAll(String[] tokenInfos, String sdkVersion) throws RemoteException;

    boolean ssoRegPackage(String sdkVersion) throws RemoteException;

    String ssoGetDeviceId(String sdkVersion) throws RemoteException;

    boolean ssoPutDeviceId(String encId, String sdkVersion) throws RemoteException;

    String ssoGetTokenInfo(String loginID, String sdkVersion) throws RemoteException;

    boolean ssoDeleteAccount(String tokenInfo, String sdkVersion) throws RemoteException;

    boolean ssoPutTokenInfo(String tokenInfo, String sdkVersion) throws RemoteException;

    abstract class Stub extends Binder implements ISSOService {
        /**
         * Codes run contiguously from FIRST_CALL_TRANSACTION, GET_SDK_VERSION through PUT_TOKEN.
         * The range check in onTransact relies on that, so a new method belongs after PUT_TOKEN,
         * with the check widened to include it.
         */
        static final int GET_SDK_VERSION = FIRST_CALL_TRANSACTION;
        static final int SYNC_TOKEN = FIRST_CALL_TRANSACTION + 1;
        static final int GET_ALL_3RD_PARTY = FIRST_CALL_TRANSACTION + 2;
        static final int GET_ALL = FIRST_CALL_TRANSACTION + 3;
        static final int PUT_ALL = FIRST_CALL_TRANSACTION + 4;
        static final int REG_PACKAGE = FIRST_CALL_TRANSACTION + 5;
        static final int GET_DEVICE_ID = FIRST_CALL_TRANSACTION + 6;
        static final int PUT_DEVICE_ID = FIRST_CALL_TRANSACTION + 7;
        static final int GET_TOKEN = FIRST_CALL_TRANSACTION + 8;
        static final int DELETE_ACCOUNT = FIRST_CALL_TRANSACTION + 9;
        static final int PUT_TOKEN = FIRST_CALL_TRANSACTION + 10;

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface in the same process finds
         * it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Within one process, queryLocalInterface returns the Stub
         * itself and calls are direct; otherwise each call goes through a new Proxy across the
         * binder.
         */
        public static ISSOService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISSOService ? (ISSOService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binder's interface query is answered with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling.
            if (code < GET_SDK_VERSION || code > PUT_TOKEN) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the caller's Parcel does not start with this interface's token, which
            // Proxy.call writes first.
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            switch (code) {
                case GET_SDK_VERSION: reply.writeString(ssoGetSdkVersion()); break;
                // Reads the int before the string, matching the order in which Proxy writes choice
                // and token.
                case SYNC_TOKEN: reply.writeString(ssoSyncToken(data.readInt(), data.readString())); break;
                case GET_ALL_3RD_PARTY: reply.writeStringArray(ssoGetTokenInfoAllFor3rdPartyApp(data.readString(), data.readString())); break;
                case GET_ALL: reply.writeStringArray(ssoGetTokenInfoAll(data.readString())); break;
                case PUT_ALL: reply.writeStringArray(ssoPutTokenInfoAll(data.createStringArray(), data.readString())); break;
                // Booleans travel as an int, 1 for true and 0 for false; Proxy.bool reads any
                // nonzero value as true.
                case REG_PACKAGE: reply.writeInt(ssoRegPackage(data.readString()) ? 1 : 0); break;
                case GET_DEVICE_ID: reply.writeString(ssoGetDeviceId(data.readString())); break;
                case PUT_DEVICE_ID: reply.writeInt(ssoPutDeviceId(data.readString(), data.readString()) ? 1 : 0); break;
                case GET_TOKEN: reply.writeString(ssoGetTokenInfo(data.readString(), data.readString())); break;
                case DELETE_ACCOUNT: reply.writeInt(ssoDeleteAccount(data.readString(), data.readString()) ? 1 : 0); break;
                // Only PUT_TOKEN reaches this branch, because the range check above leaves no
                // other code. A new code added inside the range would land here too.
                default: reply.writeInt(ssoPutTokenInfo(data.readString(), data.readString()) ? 1 : 0); break;
            }
            return true;
        }

        private static final class Proxy implements ISSOService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, then each argument by its runtime type: Integer as an int,
             * String[] as a string array, and anything else, null included, as a string. It sends
             * with flags 0, so the call waits for the reply, and readException rethrows any
             * exception the serving side wrote. The returned reply belongs to the caller, who must
             * recycle it. On failure the reply is recycled here, and the request Parcel is always
             * recycled.
             */
            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else if (arg instanceof String[]) {
                            data.writeStringArray((String[]) arg);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * string, strings and bool each read one value from the reply and recycle it in
             * finally, even when reading throws.
             */
            private String string(int code, Object... args) throws RemoteException {
                Parcel reply = call(code, args);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private String[] strings(int code, Object... args) throws RemoteException {
                Parcel reply = call(code, args);
                try {
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                }
            }

            private boolean bool(int code, Object... args) throws RemoteException {
                Parcel reply = call(code, args);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override public String ssoGetSdkVersion() throws RemoteException { return string(GET_SDK_VERSION); }
            /**
             * choice is autoboxed to Integer, so call writes it with writeInt, which is how
             * onTransact reads it.
             */
            @Override public String ssoSyncToken(int choice, String token) throws RemoteException { return string(SYNC_TOKEN, choice, token); }
            @Override public String[] ssoGetTokenInfoAllFor3rdPartyApp(String v, String r) throws RemoteException { return strings(GET_ALL_3RD_PARTY, v, r); }
            @Override public String[] ssoGetTokenInfoAll(String v) throws RemoteException { return strings(GET_ALL, v); }
            @Override public String[] ssoPutTokenInfoAll(String[] t, String v) throws RemoteException { return strings(PUT_ALL, t, v); }
            @Override public boolean ssoRegPackage(String v) throws RemoteException { return bool(REG_PACKAGE, v); }
            @Override public String ssoGetDeviceId(String v) throws RemoteException { return string(GET_DEVICE_ID, v); }
            @Override public boolean ssoPutDeviceId(String id, String v) throws RemoteException { return bool(PUT_DEVICE_ID, id, v); }
            @Override public String ssoGetTokenInfo(String id, String v) throws RemoteException { return string(GET_TOKEN, id, v); }
            @Override public boolean ssoDeleteAccount(String t, String v) throws RemoteException { return bool(DELETE_ACCOUNT, t, v); }
            @Override public boolean ssoPutTokenInfo(String t, String v) throws RemoteException { return bool(PUT_TOKEN, t, v); }
        }
    }
}
