/*
 * Registers the four causal-graph types Vertex, Endpoint, Edge and GraphIOData with the supplied
 * Kryo instance, one register call each. It then logs at INFO level that registration for this
 * module has finished.
 */
package zml.lib.causalai.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import java.util.logging.Level;

import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.Endpoint;
import zml.lib.causalai.graph.GraphIOData;
import zml.lib.causalai.graph.Vertex;
import zml.lib.serialization.KryoRegistrar;

public class CausalAIModuleRegistrar implements KryoRegistrar
{
    @Override
    public void registerClasses(Kryo kryo) throws ClassNotFoundException
    {
        register(Vertex.class, kryo);
        register(Endpoint.class, kryo);
        register(Edge.class, kryo);
        register(GraphIOData.class, kryo);
        LOGGER.log(Level.INFO,"Kryo registration completed for module: {0}", CausalAIModuleRegistrar.class.getName());
    }
}
