/*
 * Turns objects into Kryo bytes and back. Each thread builds its own Kryo the first time it uses
 * this class: it registers HashSet, then the classes of every KryoRegistrar that ServiceLoader
 * finds. Writing uses writeClassAndObject, so the class is recorded in the bytes. Reading uses
 * readClassAndObject and then checks the result against the expected type. Both sides must
 * register the same classes in the same order for the recorded class ids to match.
 */
package zml.lib.serialization;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.KryoException;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.objenesis.strategy.StdInstantiatorStrategy;
import com.esotericsoftware.kryo.kryo5.util.DefaultInstantiatorStrategy;

import zml.lib.exception.ZMLException;

/**
 * Kryo serialization of objects whose classes the {@link KryoRegistrar}s on the class path
 * register. Each thread has its own Kryo instance, as Kryo is not thread safe.
 */
public final class KryoSerializer {

	private static final Logger LOGGER = Logger.getLogger(KryoSerializer.class.getName());

	/**
	 * withInitial runs createKryo once per thread, on that thread's first get.
	 */
	private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(KryoSerializer::createKryo);

	private KryoSerializer() {
	}

	private static Kryo createKryo() {
		Kryo kryo = new Kryo();
		// Classes without a no-arg constructor are created without calling one.
		kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		kryo.register(HashSet.class);
		// A registrar that throws ClassNotFoundException is logged and skipped, and the remaining
		// registrars still run. Its classes stay unregistered in this thread's Kryo.
		for (KryoRegistrar registrar : ServiceLoader.load(KryoRegistrar.class)) {
			try {
				registrar.registerClasses(kryo);
			} catch (ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, "Kryo registration failed for " + registrar.getClass().getName(), e);
			}
		}
		return kryo;
	}

	public static byte[] serialize(Object object) {
		// The buffer starts at 1024 bytes. A maximum of -1 lets Kryo's Output grow the buffer with
		// no limit, so large objects do not overflow.
		Output output = new Output(1024, -1);
		KRYO.get().writeClassAndObject(output, object);
		// toBytes returns only the bytes written, not the whole buffer.
		return output.toBytes();
	}

	/** Writes the object to the stream and flushes it; the stream is left open. */
	public static void serialize(Object object, OutputStream outputStream) {
		Output output = new Output(outputStream);
		KRYO.get().writeClassAndObject(output, object);
		// Output buffers its writes, so without flush the bytes would not reach the stream.
		output.flush();
	}

	public static <T> T deserialize(byte[] bytes, Class<T> type) throws ZMLException {
		return deserialize(new ByteArrayInputStream(bytes), type);
	}

	public static <T> T deserialize(InputStream inputStream, Class<T> type) throws ZMLException {
		try {
			Object object = KRYO.get().readClassAndObject(new Input(inputStream));
			// A valid object of the wrong class fails with code 3020. Corrupt or unreadable bytes
			// fail with code 3021 below.
			if (!type.isInstance(object)) {
				throw new ZMLException(3020, "serialized object is not a " + type.getName() + " !");
			}
			return type.cast(object);
		} catch (KryoException e) {
			throw new ZMLException(3021, "deserialization failed: " + e.getMessage(), e);
		}
	}
}
