package com.renvevex.lime;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.SSLCertificateSocketFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** What the device has and Robolectric lacks, as shadows the start's runner registers (see Device.kt). */
public final class DeviceShadows {
    private DeviceShadows() {}

    /**
     * TLS sockets as a device makes them for SSLCertificateSocketFactory (Robolectric has no AndroidOpenSSL): through
     * the network's proxy when it names one for the host, then TLS with the device's trust, SNI and a hostname check.
     */
    @Implements(SSLCertificateSocketFactory.class)
    public static class TlsSockets {
        @Implementation
        protected Socket createSocket(String host, int port) throws IOException {
            Socket plain = connect(host, port, 10000);
            try {
                SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(plain, host, port, true);
                SSLParameters parameters = tls.getSSLParameters();
                if (host.matches(".*[a-zA-Z].*")) parameters.setServerNames(List.of(new SNIHostName(host)));
                tls.setSSLParameters(parameters);
                tls.setSoTimeout(10000);
                tls.startHandshake();
                tls.setSoTimeout(0);
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.getSession())) {
                    tls.close();
                    throw new SSLPeerUnverifiedException("the certificate does not name " + host);
                }
                return tls;
            } catch (IOException e) {
                plain.close();
                throw e;
            } catch (Exception e) {
                plain.close();
                throw new IOException(e);
            }
        }

        /** A socket to host:port, or a CONNECT tunnel through the HTTP proxy the device's ProxySelector names. */
        static Socket connect(String host, int port, int timeout) throws IOException {
            List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("https://" + host + ":" + port));
            Proxy proxy = proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
            Socket socket = new Socket();
            if (proxy.type() != Proxy.Type.HTTP) {
                socket.connect(new InetSocketAddress(host, port), timeout);
                return socket;
            }
            socket.connect(proxy.address(), timeout);
            String target = host + ":" + port;
            socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; !head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.write(b);
            String status = head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
            if (!status.matches("HTTP/1\\.[01] 200.*")) {
                socket.close();
                throw new IOException("the proxy refused " + target + ": " + status);
            }
            return socket;
        }
    }

    /**
     * Camera1 as a device's: preview frames (NV21, the picture DeviceCamera.frame gives) reach the preview callback
     * on the looper of the thread that started the preview, into the buffers the app added when it uses them; a
     * picture taken is a JPEG of the same picture.
     */
    @Implements(Camera.class)
    public static class Cameras extends ShadowCamera {
        static final List<Cameras> previewing = new CopyOnWriteArrayList<>();
        @RealObject private Camera camera;
        private volatile Camera.PreviewCallback callback;
        private volatile boolean oneShot;
        private volatile boolean withBuffers;
        private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
        private volatile Handler handler;

        @Implementation
        @Override
        protected void setPreviewCallback(Camera.PreviewCallback cb) {
            set(cb, false, false);
        }

        @Implementation
        @Override
        protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
            set(cb, true, false);
        }

        @Implementation
        @Override
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
            set(cb, false, true);
        }

        private void set(Camera.PreviewCallback cb, boolean once, boolean buffered) {
            callback = cb;
            oneShot = once;
            withBuffers = buffered;
        }

        @Implementation
        @Override
        protected void addCallbackBuffer(byte[] buffer) {
            buffers.add(buffer);
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            previewing.add(this);
        }

        @Implementation
        @Override
        protected void stopPreview() {
            super.stopPreview();
            previewing.remove(this);
        }

        @Implementation
        @Override
        protected void release() {
            super.release();
            previewing.remove(this);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            Handler on = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            on.post(() -> {
                if (shutter != null) shutter.onShutter();
                if (jpeg != null) jpeg.onPictureTaken(DeviceCamera.INSTANCE.jpeg(size.width, size.height), camera);
            });
        }

        /** The form with a postview callback (a freeze's picture) takes the same picture. */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            takePicture(shutter, raw, jpeg);
        }

        /** Hands the preview callback one frame, if the app waits for one (and has a buffer free, if it uses them). */
        void deliverFrame() {
            Camera.PreviewCallback cb = callback;
            Handler on = handler;
            if (cb == null || on == null) return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = DeviceCamera.INSTANCE.frame(size.width, size.height);
            byte[] data = frame;
            if (withBuffers) {
                data = buffers.poll();
                if (data == null) return;
                System.arraycopy(frame, 0, data, 0, Math.min(frame.length, data.length));
            }
            if (oneShot) callback = null;
            byte[] delivered = data;
            on.post(() -> cb.onPreviewFrame(delivered, camera));
        }

        static List<Cameras> previewing() {
            return Collections.unmodifiableList(previewing);
        }
    }

    /** The device's audio output: 48 kHz in buffers of 240 frames, as AudioManager tells an app on a phone. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            switch (key) {
                case AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE: return "48000";
                case AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER: return "240";
                default: return null;
            }
        }
    }

    /** The phone's call state as Android tells a listener: with no number to give, "" (Robolectric gives null). */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        @Override
        protected void initListener(PhoneStateListener listener, int flags) {
            super.initListener(listener, flags & ~PhoneStateListener.LISTEN_CALL_STATE);
            if ((flags & PhoneStateListener.LISTEN_CALL_STATE) != 0) listener.onCallStateChanged(getCallState(), "");
        }
    }

    /**
     * Activities started together (startActivities, a TaskStackBuilder) are marked, so that the device starts only the
     * last of them, as the system does; the ones below it wait in the task until they come to the top (Device).
     */
    @Implements(Instrumentation.class)
    public static class TaskStack extends ShadowInstrumentation {
        static final Set<Intent> together = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("execStartActivities")))) {
                together.add(intent);
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** The device's FCM registration: the token FCM gives this device (Device.pushToken), as its servers would. */
    @Implements(className = "com.google.firebase.messaging.FirebaseMessaging", isInAndroidSdk = false)
    public static class Fcm {
        @Implementation
        public Task<String> getToken() {
            return Tasks.forResult(Device.Companion.getPushToken());
        }
    }

    /**
     * The app's package as the system's package manager describes it: its default process is named after the package
     * (Robolectric's parse leaves ApplicationInfo.processName unset from API 28, so WorkManager took the app for a
     * secondary process and ran no work).
     */
    @Implements(value = PackageParser.class, isInAndroidSdk = false)
    public static class Packages {
        @RealObject private PackageParser parser;

        @Implementation
        protected PackageParser.Package parsePackage(File file, int flags) throws PackageParser.PackageParserException {
            PackageParser.Package parsed = reflector(Parse.class, parser).parsePackage(file, flags);
            if (parsed.applicationInfo.processName == null) parsed.applicationInfo.processName = parsed.packageName;
            return parsed;
        }

        @ForType(PackageParser.class)
        interface Parse {
            @Direct
            PackageParser.Package parsePackage(File file, int flags) throws PackageParser.PackageParserException;
        }
    }

    /** The system's search: an activity's searchable (its manifest's android.app.searchable), as SearchManager reads it. */
    @Implements(SearchManager.class)
    public static class Search extends ShadowSearchManager {
        @Implementation
        @Override
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context app = RuntimeEnvironment.getApplication();
            try {
                ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
