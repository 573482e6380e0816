/*
 * Checks that LLVMTypeExtractor.extractToMap reads a global table of names and pointer types from
 * an LLVMEmitter.Module that wraps a fresh llvm.Module. The fields are per instance, so each test
 * starts with its own module. The table helper lays out the global. The tests then check the
 * returned map, the Error raised for a bad entry, and whether the global is still in the module
 * afterwards.
 */
package adobe.abc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import llvm.ConstantArray;
import llvm.ConstantExpr;
import llvm.ConstantStruct;
import llvm.GlobalVariable;
import llvm.PointerType;
import llvm.StructType;
import llvm.Type;

class LLVMTypeExtractorTest
{
    private final llvm.Module m = new llvm.Module();
    private final LLVMEmitter.Module module = new LLVMEmitter.Module(m);
    private final Type i8p = new PointerType(new Type("i8"));

    /** Adds the global "types": entry i is named names[i], its type is entryTypes[i]. */
    private void table(String[] names, Type[] entryTypes)
    {
        // The struct alternates a name slot and an entry slot, so two names give four elements: i8
        // pointer, entryTypes[0], i8 pointer, entryTypes[1].
        Type[] elems = new Type[2 * names.length];
        ConstantExpr[] ops = new ConstantExpr[2 * names.length];
        for(int i = 0; i < names.length; i++) {
            elems[2 * i] = i8p;
            elems[2 * i + 1] = entryTypes[i];
            // Each name sits in its own constant global, "name.0", "name.1" and so on, and the
            // table points to it; the entry slot holds an empty ConstantExpr, since the assertions
            // look only at types.
            ops[2 * i] = new ConstantExpr(new GlobalVariable(m, true, new ConstantArray(names[i]), "name." + i));
            ops[2 * i + 1] = new ConstantExpr();
        }
        new GlobalVariable(m, true, new ConstantStruct(new StructType(elems), ops), "types");
    }

    @Test
    void readsEachEntryAndErasesTheTable()
    {
        Type foo = new StructType(new Type("i32"));
        Type bar = new Type("%Bar");
        PointerType fooP = new PointerType(foo), barP = new PointerType(bar);
        table(new String[] {"Foo", "Bar"}, new Type[] {fooP, barP});

        Map<String, Pair<PointerType, Type>> map = LLVMTypeExtractor.extractToMap(module, "types");

        assertEquals(2, map.size());
        assertSame(fooP, map.get("Foo").fst);
        assertSame(foo, map.get("Foo").snd);
        assertSame(barP, map.get("Bar").fst);
        assertSame(bar, map.get("Bar").snd);
        // A successful read removes the table global from the module.
        assertNull(module.getGlobal("types", true));
    }

    @Test
    void missingGlobalGivesNull()
    {
        assertNull(LLVMTypeExtractor.extractToMap(module, "types"));
    }

    @Test
    void entryThatIsNotAPointerFailsAndKeepsTheTable()
    {
        table(new String[] {"Foo", "Bar"}, new Type[] {new PointerType(new Type("%Foo")), new StructType(i8p)});

        // A StructType is not a pointer, so the read stops with an Error that begins with the
        // entry's name; the failed read leaves the global in place.
        Error e = assertThrows(Error.class, () -> LLVMTypeExtractor.extractToMap(module, "types"));

        assertTrue(e.getMessage().startsWith("Bar"));
        assertNotNull(module.getGlobal("types", true));
    }
}
