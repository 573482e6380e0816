// Stand-in for the LLVM Java bindings (no registry serves them): a global variable of a module.
package llvm;

public final class GlobalVariable extends GlobalValue
{
    private final Module m_parent;
    final boolean m_internal;
    private final Constant m_initializer;
    final String m_name;

    /** Creates the global and adds it to module. */
    public GlobalVariable(Module module, boolean internal, Constant initializer, String name)
    {
        m_parent = module;
        m_internal = internal;
        m_initializer = initializer;
        m_name = name;
        module.m_globals.add(this);
    }

    public static GlobalVariable dyn_cast(Constant c)
    {
        return c instanceof GlobalVariable ? (GlobalVariable) c : null;
    }

    public Constant getInitializer()
    {
        return m_initializer;
    }

    /** Removes this global from its module. */
    public void eraseFromParent()
    {
        m_parent.m_globals.remove(this);
    }
}
