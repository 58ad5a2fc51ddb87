// Stand-in for the API modelling library: the environment that specifications are read in.
// The engine stand-in reads specifications itself, so this holds nothing.
package amf.internal.environment;

public class Environment {

    public static Environment apply() {
        return new Environment();
    }
}
