package com.evmetix;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Plays Mixin's part for the tests and the start example, with the mod's real mixin classes: makes a
 * mixin as it stands once merged into its target (a subclass of the abstract mixin class whose
 * {@code @Shadow} fields hold the target's), and calls its handlers where the target method would:
 * {@code @Inject} at HEAD before the body and at RETURN after it, a cancelled callback skipping the
 * rest, a set return value replacing the result, a {@code @Redirect} in place of the call it names.
 */
public final class MixinHarness {
    private MixinHarness() {
    }

    /** Each mixin class's merged subclass, defined once. */
    private static final ClassValue<Class<?>> MERGED = new ClassValue<>() {
        @Override
        protected Class<?> computeValue(Class<?> mixin) {
            String superName = Type.getInternalName(mixin);
            ClassWriter cw = new ClassWriter(0);
            cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, superName + "$Merged", null, superName, null);
            MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(1, 1);
            cw.visitEnd();
            try {
                return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot merge " + mixin, e);
            }
        }
    };

    /** The mixin merged into {@code target}: its {@code @Shadow} fields hold the target's fields. */
    public static <T> T make(Class<T> mixin, Object target) {
        try {
            T instance = mixin.cast(MERGED.get(mixin).getConstructor().newInstance());
            for (Field shadow : mixin.getDeclaredFields()) {
                if (shadow.isAnnotationPresent(Shadow.class) && target != null) {
                    shadow.setAccessible(true);
                    shadow.set(instance, field(target.getClass(), shadow.getName()).get(target));
                }
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot merge " + mixin, e);
        }
    }

    /** The class that the mixin's {@code @Mixin} names, read from its class file as Mixin does. */
    public static Class<?> targetOf(Class<?> mixin) throws java.io.IOException, ClassNotFoundException {
        AtomicReference<Type> target = new AtomicReference<>();
        new ClassReader(mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return this;
                    }

                    @Override
                    public void visit(String name, Object value) {
                        if (value instanceof Type type) target.compareAndSet(null, type);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return Class.forName(target.get().getClassName(), false, mixin.getClassLoader());
    }

    /** A void target method: returns whether its body ran (no HEAD handler cancelled it). */
    public static boolean run(Object mixin, String method, Runnable body, Object... args) {
        boolean[] ran = {false};
        call(mixin, method, () -> {
            body.run();
            ran[0] = true;
            return null;
        }, args);
        return ran[0];
    }

    /** A target method with a result: the body's result, or the one a handler set. */
    @SuppressWarnings("unchecked")
    public static <R> R call(Object mixin, String method, Supplier<R> body, Object... args) {
        for (Method handler : handlers(mixin, method, "HEAD")) {
            CallbackInfo ci = invokeInject(mixin, handler, method, null, args);
            if (ci.isCancelled()) {
                return ci instanceof CallbackInfoReturnable<?> cir ? (R) cir.getReturnValue() : null;
            }
        }
        R result = body.get();
        for (Method handler : handlers(mixin, method, "RETURN")) {
            CallbackInfo ci = invokeInject(mixin, handler, method, result, args);
            if (ci instanceof CallbackInfoReturnable<?> cir) {
                result = (R) cir.getReturnValue();
            }
        }
        return result;
    }

    /** The {@code @Redirect} handler in {@code method}, called with the call's receiver and arguments. */
    public static Object redirect(Object mixin, String method, Object... args) {
        for (Method handler : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            Redirect redirect = handler.getAnnotation(Redirect.class);
            if (redirect != null && Arrays.asList(redirect.method()).contains(method)) {
                return invoke(mixin, handler, args);
            }
        }
        throw new IllegalArgumentException("no @Redirect in " + method);
    }

    private static Method[] handlers(Object mixin, String method, String at) {
        return Arrays.stream(mixin.getClass().getSuperclass().getDeclaredMethods()).filter(m -> {
            Inject inject = m.getAnnotation(Inject.class);
            return inject != null && Arrays.asList(inject.method()).contains(method)
                    && Arrays.stream(inject.at()).anyMatch(a -> a.value().equals(at));
        }).toArray(Method[]::new);
    }

    private static CallbackInfo invokeInject(Object mixin, Method handler, String method, Object result, Object[] args) {
        boolean cancellable = handler.getAnnotation(Inject.class).cancellable();
        Class<?> type = handler.getParameterTypes()[handler.getParameterCount() - 1];
        CallbackInfo ci = type == CallbackInfoReturnable.class
                ? new CallbackInfoReturnable<>(method, cancellable, result)
                : new CallbackInfo(method, cancellable);
        Object[] params = Arrays.copyOf(handler.getParameterCount() == 1 ? new Object[0] : args,
                handler.getParameterCount());
        params[params.length - 1] = ci;
        invoke(mixin, handler, params);
        return ci;
    }

    private static Object invoke(Object mixin, Method handler, Object[] params) {
        try {
            handler.setAccessible(true);
            return handler.invoke(mixin, params);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
