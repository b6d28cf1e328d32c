// Stand-in for Minecraft's Main (with NeoForge's mod loading): starts the game with the mods on the class path.
package net.minecraft.client.main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** Options: --gameDir DIR (default: the working directory), --username NAME, --level (start in the stand-in level). */
public final class Main {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";

    private Main() {}

    public static void main(String[] args) throws Exception {
        List<String> list = Arrays.asList(args);
        File gameDir = new File(option(list, "--gameDir", "."));
        new File(gameDir, "config").mkdirs();
        System.setProperty("java.awt.headless", "true");
        Minecraft minecraft = new Minecraft(gameDir, option(list, "--username", "Player"));
        // One bus is shared by all loaded mods here, whereas NeoForge gives each mod its own event
        // bus.
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> type : modClasses()) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
            Minecraft.LOGGER.info("Loading mod {} ({})", mod.value(), type.getName());
            // Only a public constructor that takes exactly an IEventBus is accepted here, whereas
            // NeoForge also lets a mod's constructor take its ModContainer or Dist.
            type.getConstructor(IEventBus.class).newInstance(modBus);
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        minecraft.options.load();
        if (list.contains("--level")) minecraft.enterLevel();
        else minecraft.setScreen(null);
        try {
            minecraft.run();
        } finally {
            minecraft.destroy();
        }
        System.exit(0);
    }

    private static String option(List<String> args, String name, String fallback) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : fallback;
    }

    /** Classes annotated @Mod in the class path entries (jars or folders) that hold META-INF/neoforge.mods.toml. */
    private static List<Class<?>> modClasses() throws IOException, ClassNotFoundException {
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) {
                if (!Files.exists(path.resolve("META-INF/neoforge.mods.toml"))) continue;
                try (Stream<Path> files = Files.walk(path)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (annotated(Files.readAllBytes(p))) names.add(className(path.relativize(p).toString()));
                    }
                }
            } else if (entry.endsWith(".jar") && Files.exists(path)) {
                try (JarFile jar = new JarFile(entry)) {
                    if (jar.getEntry("META-INF/neoforge.mods.toml") == null) continue;
                    for (var e : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                        if (e.getName().endsWith(".class") && annotated(jar.getInputStream(e).readAllBytes())) names.add(className(e.getName()));
                    }
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) classes.add(Class.forName(name));
        return classes;
    }

    private static boolean annotated(byte[] classFile) {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(MOD);
    }

    private static String className(String file) {
        return file.substring(0, file.length() - 6).replace(File.separatorChar, '.').replace('/', '.');
    }
}
