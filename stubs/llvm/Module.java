// Stand-in for the LLVM Java bindings (no registry serves them): a module, holding its globals.
package llvm;

import java.util.ArrayList;
import java.util.List;

public final class Module
{
    final List<GlobalVariable> m_globals = new ArrayList<GlobalVariable>();

    /** The global named name, or null; an internal one only when allowInternal is set. */
    public GlobalVariable getGlobalVariable(String name, boolean allowInternal)
    {
        for(GlobalVariable g : m_globals) {
            if(g.m_name.equals(name) && (allowInternal || !g.m_internal))
                return g;
        }
        return null;
    }
}
