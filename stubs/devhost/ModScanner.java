// Stand-in for FML's mod discovery (not the real NeoForge loader): finds the @Mod class and the
// @EventBusSubscriber classes of a package in the class path folders and jars.
package devhost;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;

final class ModScanner {
    record Found(Class<?> modClass, List<Class<?>> modBusSubscribers, List<Class<?>> gameBusSubscribers) {
    }

    private ModScanner() {
    }

    /** Every Dist is loaded: the host is client and server in one. */
    static Found scan(String rootPackage) throws IOException, URISyntaxException, ClassNotFoundException {
        ClassLoader loader = ModScanner.class.getClassLoader();
        String folder = rootPackage.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        for (Enumeration<URL> roots = loader.getResources(folder); roots.hasMoreElements(); ) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(folder + "/") && n.endsWith(".class"))
                            .forEach(names::add);
                }
            } else {
                Path base = Path.of(root.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(folder + "/" + base.relativize(p).toString().replace('\\', '/')));
                }
            }
        }
        Class<?> modClass = null;
        List<Class<?>> modBus = new ArrayList<>();
        List<Class<?>> gameBus = new ArrayList<>();
        for (String name : names) {
            // Each class is loaded (without static initialization) to read its annotations,
            // whereas FML reads annotations from the class bytes without loading the classes.
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
            if (type.isAnnotationPresent(Mod.class)) {
                modClass = type;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).add(type);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod class under " + rootPackage);
        }
        return new Found(modClass, modBus, gameBus);
    }
}
