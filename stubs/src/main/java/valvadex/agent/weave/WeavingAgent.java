/*
 * transform leaves a class as loaded (returns null) when it is being redefined, has no same-named
 * entry in the plug-in jar, or that entry lacks @Weaving in both annotation lists. Otherwise both
 * classes are read with expanded frames, the plug-in is merged into the target, and the result is
 * written with maximum stack and locals recomputed. Any failure is logged and the class loads
 * unchanged.
 */
package valvadex.agent.weave;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

/**
 * Stand-in for the valvadex agent's weaving: a java agent, started as
 * -javaagent:agent.jar=plugin.jar. The plug-in's classes join the application class path; when a
 * library class loads for which the plug-in has a @Weaving class of the same name, that class is
 * merged into it. Each original method that the plug-in also declares becomes a private
 * "name$origin", the plug-in's fields and methods are added (not its constructor; its static
 * initialiser runs first in the original's), and OriginMethod.call()/callIOException() become a
 * call of the renamed original with the method's own arguments.
 */
public class WeavingAgent implements ClassFileTransformer {

    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";
    private static final String ORIGIN_SUFFIX = "$origin";

    private final JarFile plugin;

    public WeavingAgent(JarFile plugin) {
        this.plugin = plugin;
    }

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        if (pluginJar == null || pluginJar.isEmpty()) {
            Logger.println("weaving", "no plug-in jar given: -javaagent:<agent jar>=<plug-in jar>");
            return;
        }
        JarFile plugin = new JarFile(pluginJar);
        inst.appendToSystemClassLoaderSearch(plugin);
        inst.addTransformer(new WeavingAgent(plugin));
        Logger.println("weaving", "plug-in " + pluginJar);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (className == null || redefined != null)
            return null;
        try {
            JarEntry entry = plugin.getJarEntry(className + ".class");
            if (entry == null)
                return null;
            ClassNode weave;
            try (InputStream in = plugin.getInputStream(entry)) {
                weave = read(new ClassReader(in));
            }
            if (!isWeaving(weave.invisibleAnnotations) && !isWeaving(weave.visibleAnnotations))
                return null;
            ClassNode target = read(new ClassReader(bytes));
            merge(weave, target);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            Logger.println("weaving", "woven " + className.replace('/', '.'));
            return writer.toByteArray();
        } catch (Throwable t) {
            Logger.println("weaving", t);
            return null;
        }
    }

    private static ClassNode read(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, ClassReader.EXPAND_FRAMES);
        return node;
    }

    private static boolean isWeaving(List<AnnotationNode> annotations) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (WEAVING.equals(annotation.desc))
                    return true;
            }
        }
        return false;
    }

    private static void merge(ClassNode weave, ClassNode target) {
        for (MethodNode method : weave.methods) {
            if (method.name.equals("<init>"))
                continue;
            MethodNode origin = find(target, method.name, method.desc);
            if (method.name.equals("<clinit>")) {
                if (origin == null) {
                    target.methods.add(method);
                } else {
                    prependStaticInit(method, origin);
                }
                continue;
            }
            if (origin != null) {
                origin.name += ORIGIN_SUFFIX;
                origin.access = (origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
            }
            replaceOriginCalls(target.name, method, origin);
            target.methods.add(method);
        }
        target.fields.addAll(weave.fields);
        for (InnerClassNode inner : weave.innerClasses) {
            if (inner.name.startsWith(target.name + "$"))
                target.innerClasses.add(inner);
        }
    }

    private static MethodNode find(ClassNode node, String name, String desc) {
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && method.desc.equals(desc))
                return method;
        }
        return null;
    }

    /** The plug-in's static initialiser, which only sets its fields, runs before the original's. */
    private static void prependStaticInit(MethodNode weave, MethodNode origin) {
        for (AbstractInsnNode insn : weave.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.RETURN)
                weave.instructions.remove(insn);
        }
        origin.instructions.insert(weave.instructions);
        origin.tryCatchBlocks.addAll(weave.tryCatchBlocks);
    }

    private static void replaceOriginCalls(String owner, MethodNode method, MethodNode origin) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD))
                continue;
            if (origin == null)
                throw new IllegalStateException("no original method for " + owner + "." + method.name + method.desc);
            boolean isStatic = (origin.access & Opcodes.ACC_STATIC) != 0;
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic)
                call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
            // Arguments follow this in their local slots, two wide for long and double: for an
            // instance method taking (int, long, String) they load from slots 1, 2 and 4.
            for (Type arg : Type.getArgumentTypes(origin.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
            if (Type.getReturnType(origin.desc) == Type.VOID_TYPE)
                call.add(new InsnNode(Opcodes.ACONST_NULL));
            method.instructions.insertBefore(insn, call);
            method.instructions.remove(insn);
        }
    }
}
