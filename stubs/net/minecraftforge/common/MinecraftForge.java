// Stand-in for Forge's MinecraftForge and its event bus: post hands an event to each listener.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) { listeners.add((Consumer<Object>) listener); }

        public void post(Object event) { listeners.forEach(listener -> listener.accept(event)); }
    }
}
