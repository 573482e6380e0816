// Builds a module holding a two-entry type table through the stand-in stubs/llvm, then reads it.
import adobe.abc.LLVMEmitter;
import adobe.abc.LLVMTypeExtractor;
import llvm.*;

public class LlvmExample
{
    public static void main(String[] args)
    {
        llvm.Module m = new llvm.Module();
        Type i8p = new PointerType(new Type("i8"));
        Type foo = new StructType(new Type("i32"), new Type("double"));
        Type bar = new Type("%Bar");
        // The table type alternates a name pointer with a type pointer, giving two entries: Foo, a
        // struct of i32 and double, and Bar, known only by name.
        StructType tableTy = new StructType(i8p, new PointerType(foo), i8p, new PointerType(bar));
        // Each entry pairs a constant expression over a constant global holding the type's name
        // with a non-constant global named after the type and having no initializer.
        new GlobalVariable(m, true, new ConstantStruct(tableTy,
            new ConstantExpr(new GlobalVariable(m, true, new ConstantArray("Foo"), "name.Foo")),
            new GlobalVariable(m, false, null, "Foo"),
            new ConstantExpr(new GlobalVariable(m, true, new ConstantArray("Bar"), "name.Bar")),
            new GlobalVariable(m, false, null, "Bar")), "types");
        LLVMEmitter.Module module = new LLVMEmitter.Module(m);
        System.out.println(LLVMTypeExtractor.extractToMap(module, "types"));
        System.out.println("types left in the module: " + (module.getGlobal("types", true) != null));
    }
}
