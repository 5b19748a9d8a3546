// Stand-in for the Mixin weaver that the Forge launcher runs (host code): no class is rewritten
// here. Each stand-in target calls this class where woven code would run; it reads the mixin
// config from the class path, finds the mixins that target the calling class, and runs their
// @Inject handlers (HEAD, TAIL, RETURN) and @Redirect handlers on one instance of each mixin
// class, with the call's arguments and a CallbackInfo or CallbackInfoReturnable. Static @Shadow
// fields are copied from the target before a handler runs and back after it. Some of Mixin's
// annotations are kept in the class files only, so they are read with ASM, as Mixin reads them.
package net.minecraftforge.fml.loading;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Handlers are read once into handlersByTarget, keyed by target class name, and each call looks
 * them up by method name or name plus descriptor.
 */
public final class MixinWeaver {
    /** The config named by the mod jar's MixinConfigs manifest entry. */
    private static final String CONFIG = "lc2h.mixins.json";

    private record Handler(Class<?> mixin, Method method, List<String> targets, String at, boolean cancellable,
                           List<String> mixinTargets, List<String> shadowStatics) {}

    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private static volatile Map<String, List<Handler>> handlersByTarget;

    private MixinWeaver() {}

    /** Runs a woven method: HEAD handlers, the body unless one cancels, then RETURN and TAIL handlers. */
    @SuppressWarnings("unchecked")
    public static <R> R inject(Class<?> target, String method, Object[] args, Callable<R> body) {
        List<Handler> handlers = handlers(target, method, null);
        Object cancelled = run(handlers, "HEAD", method, args, false, null);
        if (cancelled != NOT_CANCELLED) return (R) cancelled;
        R result;
        try {
            result = body.call();
        } catch (Exception e) {
            throw MixinWeaver.<RuntimeException>sneaky(e);
        }
        run(handlers, "RETURN", method, args, true, result);
        // RETURN and TAIL handlers get a callback that cannot cancel, and inject drops what run
        // returns for them, so they can never replace the method's result, unlike Mixin, where a
        // cancellable RETURN injection can set a new return value.
        run(handlers, "TAIL", method, args, true, result);
        return result;
    }

    /** The end of a target's static initializer. */
    public static void clinit(Class<?> target) {
        inject(target, "<clinit>", new Object[0], () -> null);
    }

    /** A call that a @Redirect may take the place of: the handler gets the receiver and arguments. */
    public static void redirect(Class<?> target, String method, String invokeTarget, Runnable original, Object... receiverAndArgs) {
        for (Handler h : handlers(target, method, invokeTarget)) {
            // Only the first matching redirect runs, and its return value is dropped because the
            // original is a Runnable, unlike Mixin, where the redirect's return value takes the
            // place of the redirected call's result.
            invoke(h, receiverAndArgs);
            return;
        }
        original.run();
    }

    private static final Object NOT_CANCELLED = new Object();

    private static Object run(List<Handler> handlers, String at, String method, Object[] args, boolean after, Object returnValue) {
        for (Handler h : handlers) {
            if (!h.at().equals(at)) continue;
            Class<?>[] params = h.method().getParameterTypes();
            boolean returnable = CallbackInfoReturnable.class.isAssignableFrom(params[params.length - 1]);
            CallbackInfo ci = !returnable ? new CallbackInfo(method, h.cancellable() && !after)
                : after ? new CallbackInfoReturnable<>(method, false, returnValue) : new CallbackInfoReturnable<>(method, h.cancellable());
            Object[] call = new Object[params.length];
            if (params.length > 1) System.arraycopy(args, 0, call, 0, params.length - 1);
            call[params.length - 1] = ci;
            invoke(h, call);
            if (ci.isCancelled()) return returnable ? ((CallbackInfoReturnable<?>) ci).getReturnValue() : null;
        }
        return NOT_CANCELLED;
    }

    private static void invoke(Handler h, Object[] call) {
        List<Field[]> shadows = shadowFields(h);
        try {
            for (Field[] pair : shadows) pair[1].set(null, pair[0].get(null));
            // A non-static handler runs on one shared instance of the mixin class, not on the
            // target object, so its this and any instance fields are separate from the target's,
            // unlike Mixin, which merges the handler into the target.
            Object receiver = Modifier.isStatic(h.method().getModifiers()) ? null : instances.computeIfAbsent(h.mixin(), MixinWeaver::newInstance);
            h.method().invoke(receiver, call);
            for (Field[] pair : shadows) pair[0].set(null, pair[1].get(null));
        } catch (InvocationTargetException e) {
            throw MixinWeaver.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pairs of (target field, mixin field) for each static @Shadow field of the handler's mixin. */
    private static List<Field[]> shadowFields(Handler h) {
        List<Field[]> pairs = new ArrayList<>();
        for (String name : h.shadowStatics()) {
            for (String target : h.mixinTargets()) {
                try {
                    Field t = Class.forName(target, false, h.mixin().getClassLoader()).getDeclaredField(name);
                    Field f = h.mixin().getDeclaredField(name);
                    t.setAccessible(true);
                    f.setAccessible(true);
                    pairs.add(new Field[]{t, f});
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return pairs;
    }

    /** The handlers for one method of the target: @Inject ones, or with invokeTarget the @Redirect ones. */
    private static List<Handler> handlers(Class<?> target, String method, String invokeTarget) {
        String descriptor = method;
        for (Method m : target.getDeclaredMethods()) {
            if (m.getName().equals(method)) descriptor = method + MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString();
        }
        List<Handler> found = new ArrayList<>();
        for (Handler h : all().getOrDefault(target.getName(), List.of())) {
            boolean isRedirect = h.method().isAnnotationPresent(Redirect.class);
            if (isRedirect != (invokeTarget != null) || (isRedirect && !h.at().equals(invokeTarget))) continue;
            for (String spec : h.targets()) {
                if (spec.equals(method) || spec.equals(descriptor)) found.add(h);
            }
        }
        return found;
    }

    private static Map<String, List<Handler>> all() {
        Map<String, List<Handler>> result = handlersByTarget;
        if (result != null) return result;
        synchronized (MixinWeaver.class) {
            if (handlersByTarget != null) return handlersByTarget;
            result = new ConcurrentHashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream in = loader.getResourceAsStream(CONFIG)) {
                if (in != null) {
                    JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String pkg = config.get("package").getAsString();
                    for (JsonElement name : config.getAsJsonArray("mixins")) {
                        String mixinName = pkg + "." + name.getAsString();
                        ClassNode node = new ClassNode();
                        try (InputStream classFile = loader.getResourceAsStream(mixinName.replace('.', '/') + ".class")) {
                            new ClassReader(classFile).accept(node, ClassReader.SKIP_CODE);
                        }
                        Class<?> mixin = Class.forName(mixinName, false, loader);
                        List<String> targetNames = new ArrayList<>();
                        AnnotationNode m = annotation(node.visibleAnnotations, node.invisibleAnnotations, Mixin.class);
                        for (Object t : list(m, "value")) targetNames.add(((Type) t).getClassName());
                        for (Object t : list(m, "targets")) targetNames.add((String) t);
                        List<String> shadows = new ArrayList<>();
                        for (FieldNode f : node.fields) {
                            if ((f.access & Opcodes.ACC_STATIC) != 0 && annotation(f.visibleAnnotations, f.invisibleAnnotations, Shadow.class) != null) shadows.add(f.name);
                        }
                        for (MethodNode method : node.methods) {
                            Handler h = handlerOf(mixin, method, targetNames, shadows);
                            if (h == null) continue;
                            for (String t : targetNames) result.computeIfAbsent(t, k -> new ArrayList<>()).add(h);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Mixin config " + CONFIG + " could not be applied", e);
            }
            handlersByTarget = result;
            return result;
        }
    }

    private static Handler handlerOf(Class<?> mixin, MethodNode node, List<String> targetNames, List<String> shadows) throws NoSuchMethodException {
        AnnotationNode inject = annotation(node.visibleAnnotations, node.invisibleAnnotations, Inject.class);
        AnnotationNode redirect = annotation(node.visibleAnnotations, node.invisibleAnnotations, Redirect.class);
        if (inject == null && redirect == null) return null;
        Method method = null;
        for (Method candidate : mixin.getDeclaredMethods()) {
            if (candidate.getName().equals(node.name) && Type.getMethodDescriptor(candidate).equals(node.desc)) method = candidate;
        }
        if (method == null) throw new NoSuchMethodException(mixin.getName() + "." + node.name + node.desc);
        method.setAccessible(true);
        List<String> targets = new ArrayList<>();
        for (Object t : list(inject != null ? inject : redirect, "method")) targets.add((String) t);
        if (inject != null) {
            // Only the first @At of an @Inject is used here, unlike Mixin, which injects at every
            // injection point listed in at.
            AnnotationNode at = (AnnotationNode) list(inject, "at").get(0);
            return new Handler(mixin, method, targets, (String) value(at, "value"), Boolean.TRUE.equals(value(inject, "cancellable")), targetNames, shadows);
        }
        return new Handler(mixin, method, targets, (String) value((AnnotationNode) value(redirect, "at"), "target"), false, targetNames, shadows);
    }

    /** Mixin keeps some of its annotations visible at run time and others in the class file only. */
    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, Class<?> type) {
        for (List<AnnotationNode> annotations : Arrays.asList(visible, invisible)) {
            if (annotations == null) continue;
            for (AnnotationNode a : annotations) {
                if (a.desc.equals(Type.getDescriptor(type))) return a;
            }
        }
        return null;
    }

    /** An annotation element's value; ASM keeps them as a name, value, name, value... list. */
    private static Object value(AnnotationNode a, String name) {
        if (a == null || a.values == null) return null;
        for (int i = 0; i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        }
        return null;
    }

    private static List<?> list(AnnotationNode a, String name) {
        Object v = value(a, name);
        return v instanceof List<?> l ? l : v == null ? List.of() : List.of(v);
    }

    private static Object newInstance(Class<?> mixin) {
        try {
            var constructor = mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
