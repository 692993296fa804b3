/*
 * The JS host's part, shared by the start example and the tests: React Native's JS engine and
 * native maps don't load on a desktop JVM, so this host gives the project's modules a React
 * context whose JS side is an event receiver, plain Java maps in place of native ones, and
 * Promise/Callback objects that record what they get. The modules and the view manager come from
 * the project's own ReactPackage, as MainApplication's host hands it to React Native.
 */
package com.abc.learning.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.abc.learning.android.react.LearningReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Sandbox;

import static org.robolectric.Shadows.shadowOf;

public class JsHost {
    /**
     * Runs a test class as this host: SoLoader in test mode before MainApplication starts (there
     * is no native library folder). robolectric.properties adds ShadowArguments.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            sandbox.bootstrappedClass(SoLoader.class).getMethod("setInTestMode").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** Host side only: Arguments.createMap gives a plain Java map instead of a native one. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /** An event as the JS receiver got it. */
    public record Event(String name, ReadableMap body) {
        public Object get(String key) {
            return body == null ? null : body.toHashMap().get(key);
        }
    }

    /** Records what a Promise or a Callback gets: a value, or "reject CODE: message". */
    public class Reply implements Callback {
        private final String label;
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        Reply(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object... args) {
            add(args.length == 1 ? args[0] : List.of(args));
        }

        public Promise promise() {
            return stub(Promise.class, (proxy, method, args) -> {
                add(method.getName().equals("resolve") ? args[0] : "reject " + args[0] + ": " + args[1]);
                return null;
            });
        }

        private void add(Object value) {
            values.add(value);
            if (print) {
                System.out.println(label + " -> " + value);
            }
        }

        public Object last() {
            waitFor(() -> !values.isEmpty(), 5000);
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    public final boolean print;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final ReactApplicationContext context;
    public final List<NativeModule> modules = new ArrayList<>();
    public final List<ViewManager> viewManagers = new ArrayList<>();

    public JsHost(boolean print) throws Exception {
        this.print = print;
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        MessageQueueThread queue = stub(MessageQueueThread.class, (proxy, method, args) -> {
            if (method.getName().equals("runOnQueue")) {
                ((Runnable) args[0]).run();
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
        ReactQueueConfiguration queues = stub(ReactQueueConfiguration.class, (proxy, method, args) -> queue);
        Object emitter = stub(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (proxy, method, args) -> {
            Event event = new Event((String) args[0], (ReadableMap) args[1]);
            events.add(event);
            if (print) {
                System.out.println("event " + event.name() + " " + (event.body() == null ? "" : event.body().toHashMap()));
            }
            return null;
        });
        context.initializeWithInstance(stub(CatalystInstance.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getJSModule": return emitter;
                case "getReactQueueConfiguration": return queues;
                default: return null;
            }
        }));
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object item : (List<?>) getPackages.invoke(app.getReactNativeHost())) {
            if (item instanceof LearningReactPackage) {
                ReactPackage own = (ReactPackage) item;
                modules.addAll(own.createNativeModules(context));
                viewManagers.addAll(own.createViewManagers(context));
            }
        }
    }

    public <T> T module(Class<T> type) {
        return modules.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    public Reply reply(String label) {
        return new Reply(label);
    }

    public List<Event> named(String name) {
        synchronized (events) {
            return events.stream().filter(e -> e.name().equals(name)).collect(Collectors.toList());
        }
    }

    /** Creates a view through the manager with these props, lays it out as React would, draws it. */
    public Bitmap draw(ViewManager<?, ?> manager, ReadableMap props, int width, int height) {
        View view = manager.createView(1, new ThemedReactContext(context, context), new ReactStylesDiffMap(props), null, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Runs the main looper (where modules post their events) until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object value = answer.invoke(proxy, method, args);
            return value == null && method.getReturnType() == boolean.class ? false : value;
        });
    }
}
