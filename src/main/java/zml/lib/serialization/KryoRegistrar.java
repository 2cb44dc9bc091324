/*
 * The contract a module uses to add its classes to each per-thread Kryo that KryoSerializer
 * builds. registerClasses is called once for every new Kryo; register is a shorthand for
 * kryo.register.
 */
package zml.lib.serialization;

import java.util.logging.Logger;

import com.esotericsoftware.kryo.kryo5.Kryo;

/**
 * Registers a module's classes with the Kryo instances of {@link KryoSerializer}. Implementations
 * are found with {@link java.util.ServiceLoader}, listed in
 * META-INF/services/zml.lib.serialization.KryoRegistrar.
 */
public interface KryoRegistrar {

	Logger LOGGER = Logger.getLogger(KryoRegistrar.class.getName());

	void registerClasses(Kryo kryo) throws ClassNotFoundException;

	default void register(Class<?> type, Kryo kryo) {
		kryo.register(type);
	}
}
