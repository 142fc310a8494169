// Stand-in for Forge's net.minecraftforge.eventbus.EventBus (an IEventBus), written for this mod from its callers; not the real class.
package net.minecraftforge.eventbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.main.GameLog;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Listeners keyed by their exact event class; a post runs, in priority order (HIGHEST first, then
 * registration order), every listener whose class is the event's class or one of its superclasses.
 * A cancelled event reaches only listeners that receive cancelled events. A listener that throws
 * is reported through GameLog and the rest still run.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
                            String name) {
    }

    private final String busName;
    private final List<Listener> listeners = new ArrayList<>();
    /** Per event class, its listeners in order (rebuilt after a listener is added). */
    private final java.util.Map<Class<?>, Listener[]> byEventClass = new java.util.HashMap<>();

    public EventBus(String busName) {
        this.busName = busName;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            String name = owner.getName() + "." + m.getName();
            add(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(receiver, e);
                } catch (InvocationTargetException ex) {
                    sneaky(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }, name);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneaky(Throwable t) throws E {
        throw (E) t;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> c != EventBus.class).findFirst().orElseThrow());
        // Forge reads the event type from each lambda's own type argument. This stub instead takes
        // the single Event type found among all Consumer lambdas in the calling class. A caller
        // class whose addListener lambdas take two different event types therefore throws here,
        // where Forge registers both.
        Class<?> type = lambdaEventType(caller);
        addListener(EventPriority.NORMAL, false, (Class<T>) type, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        add(eventType, priority, receiveCancelled, e -> consumer.accept((T) e), consumer.toString());
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
            String name) {
        listeners.add(new Listener(type, priority, receiveCanceled, call, name));
        listeners.sort((a, b) -> a.priority.compareTo(b.priority)); // stable: registration order within a priority
        byEventClass.clear();
    }

    private synchronized Listener[] listenersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> listeners.stream()
                .filter(l -> l.type.isAssignableFrom(c)).toArray(Listener[]::new));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listenersFor(event.getClass())) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            try {
                l.call.accept(event);
            } catch (Throwable t) {
                // Forge's bus passes a listener's exception to its handler and then rethrows it,
                // which ends the post. This stub logs the exception and goes on to the next
                // listener, so the post still returns normally.
                GameLog.error(busName + " listener " + l.name + " threw on " + event.getClass().getName(), t);
            }
        }
        return event.isCanceled();
    }

    /**
     * The event class a one-argument addListener lambda takes: the only Event subclass among the
     * Consumer lambdas ({@code (Ljava/lang/Object;)V} instantiated as {@code (LX;)V}) in the
     * caller's class file.
     */
    private static Class<?> lambdaEventType(Class<?> caller) {
        Set<Class<?>> found = new LinkedHashSet<>();
        for (String desc : consumerLambdaTypes(caller)) {
            if (!desc.startsWith("(L") || !desc.endsWith(";)V")) continue;
            String cn = desc.substring(2, desc.length() - 3).replace('/', '.');
            try {
                Class<?> c = Class.forName(cn, false, caller.getClassLoader());
                if (Event.class.isAssignableFrom(c)) found.add(c);
            } catch (ClassNotFoundException ignored) {
                // not an event
            }
        }
        if (found.size() != 1) {
            throw new IllegalArgumentException("cannot tell the event type of a listener added from " + caller.getName()
                    + " (candidates " + found + "); use addListener(priority, receiveCancelled, Class, Consumer)");
        }
        return found.iterator().next();
    }

    /** Instantiated method types of the caller's LambdaMetafactory call sites whose SAM type is (Object)void. */
    private static List<String> consumerLambdaTypes(Class<?> caller) {
        List<String> out = new ArrayList<>();
        String res = caller.getName().replace('.', '/') + ".class";
        ClassLoader cl = caller.getClassLoader() != null ? caller.getClassLoader() : ClassLoader.getSystemClassLoader();
        try (InputStream in = cl.getResourceAsStream(res)) {
            if (in == null) return out;
            DataInputStream d = new DataInputStream(in);
            d.readInt();
            d.readUnsignedShort();
            d.readUnsignedShort();
            int n = d.readUnsignedShort();
            Object[] pool = new Object[n];
            int[] methodTypeDesc = new int[n];
            for (int i = 1; i < n; i++) {
                int tag = d.readUnsignedByte();
                switch (tag) {
                    case 1 -> pool[i] = d.readUTF();
                    case 3, 4 -> d.readInt();
                    case 5, 6 -> { d.readLong(); i++; }
                    case 7, 8, 19, 20 -> d.readUnsignedShort();
                    case 16 -> methodTypeDesc[i] = d.readUnsignedShort();
                    case 9, 10, 11, 12, 17, 18 -> d.readInt();
                    case 15 -> { d.readUnsignedByte(); d.readUnsignedShort(); }
                    default -> throw new IOException("constant pool tag " + tag);
                }
            }
            d.readUnsignedShort();
            d.readUnsignedShort();
            d.readUnsignedShort();
            int ifaces = d.readUnsignedShort();
            for (int i = 0; i < ifaces; i++) d.readUnsignedShort();
            for (int part = 0; part < 2; part++) {
                int members = d.readUnsignedShort();
                for (int i = 0; i < members; i++) {
                    d.readUnsignedShort();
                    d.readUnsignedShort();
                    d.readUnsignedShort();
                    skipAttributes(d);
                }
            }
            int attrs = d.readUnsignedShort();
            for (int a = 0; a < attrs; a++) {
                String name = (String) pool[d.readUnsignedShort()];
                int len = d.readInt();
                if (!"BootstrapMethods".equals(name)) {
                    d.skipNBytes(len);
                    continue;
                }
                int count = d.readUnsignedShort();
                for (int b = 0; b < count; b++) {
                    d.readUnsignedShort();
                    int argc = d.readUnsignedShort();
                    int[] args = new int[argc];
                    for (int k = 0; k < argc; k++) args[k] = d.readUnsignedShort();
                    if (argc == 3 && methodTypeDesc[args[0]] != 0 && methodTypeDesc[args[2]] != 0
                            && "(Ljava/lang/Object;)V".equals(pool[methodTypeDesc[args[0]]])) {
                        out.add((String) pool[methodTypeDesc[args[2]]]);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("reading " + res, e);
        }
        return out;
    }

    private static void skipAttributes(DataInputStream d) throws IOException {
        int attrs = d.readUnsignedShort();
        for (int a = 0; a < attrs; a++) {
            d.readUnsignedShort();
            d.skipNBytes(d.readInt());
        }
    }
}
