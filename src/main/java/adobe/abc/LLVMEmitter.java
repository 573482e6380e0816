package adobe.abc;

import llvm.GlobalVariable;

/**
 * The LLVM emitter; its Module wraps an llvm module.
 */
public final class LLVMEmitter
{
    public static final class Module
    {
        private final llvm.Module m_module;

        public Module(llvm.Module module)
        {
            m_module = module;
        }

        /** The global named name, or null when the module holds none. */
        public GlobalVariable getGlobal(String name, boolean allowInternal)
        {
            return m_module.getGlobalVariable(name, allowInternal);
        }
    }
}
