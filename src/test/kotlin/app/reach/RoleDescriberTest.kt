/*
 * Checks the reasons RoleDescriber gives, per language, for a symbol that may run without a seen
 * call, and the null it gives when none applies. Each case builds a row, usually with a parent
 * type, and asks the describer chosen by the row's language.
 */
package app.reach

import app.reach.Rows.row
import com.altatix.codeindexer.model.SymbolRow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RoleDescriberTest {
    /**
     * Looks the describer up by the row's language, so changing a row's language with copy changes
     * which rules apply.
     */
    private fun explain(row: SymbolRow, parent: SymbolRow? = null, annotations: List<String> = emptyList()): String? =
        RoleDescriber.forLanguage(row.language).explain(row, annotations, parent)

    @Test
    fun `JVM rules`() {
        val type = row("Box", "Box.kt", 1, 20, kind = "class", signature = "class Box")
        val method = { signature: String -> row("m", "Box.kt", 2, kind = "method", signature = signature) }
        val overrides = "overrides a member of its supertype, which is called instead"
        // The Override annotation and the override keyword both give the override reason, and
        // override wins over operator in the same signature.
        assertEquals(overrides, explain(method("fun m()"), type, listOf("Override")))
        assertEquals(overrides, explain(method("override operator fun plus(other: Box)"), type))
        assertEquals("an operator: the language calls it for its syntax", explain(method("operator fun plus(other: Box)"), type))
        assertEquals("a platform declaration (expect/actual)", explain(method("actual fun m()"), type))
        // A companion object gets its reason whether it is named or not; a plain nested object
        // gets null.
        assertEquals("its class's companion object", explain(row("Companion", "Box.kt", 3, 5, kind = "object", signature = "companion object"), type))
        assertEquals("its class's companion object", explain(row("Named", "Box.kt", 3, 5, kind = "object", signature = "companion object Named"), type))
        assertEquals(null, explain(row("Other", "Box.kt", 3, 5, kind = "object", signature = "object Other"), type))
        assertEquals("a constructor: it runs when its class is made", explain(method("constructor(x: Int)").copy(kind = "constructor"), type))
        assertEquals(null, explain(method("fun m()"), type))

        val java = { signature: String -> method(signature).copy(language = "java") }
        // A Java method that is neither private nor static, inside a type, may override without
        // saying so; without a parent it gets null.
        assertEquals("a method: it may override its supertype's, which Java need not say", explain(java("public void m()"), type))
        assertEquals(null, explain(java("private void m()"), type))
        assertEquals(null, explain(java("static void m()"), type))
        assertEquals(null, explain(java("void m()")))
    }

    @Test
    fun `script, Python, Go and generic rules`() {
        val ts = { name: String, signature: String -> row(name, "a.ts", 2, language = "typescript", signature = signature) }
        val tsClass = row("Shop", "a.ts", 1, 20, kind = "class", language = "typescript", signature = "class Shop")
        // tsClass is a class row and so is not callable, which is what makes buy's class-method
        // reason apply.
        assertEquals("a constructor: it runs when its class is made", explain(ts("constructor", "constructor()").copy(kind = "constructor"), tsClass))
        assertEquals("a class's method: an interface or a framework may call it", explain(ts("buy", "buy()").copy(kind = "method"), tsClass))
        // The leading words decide. "function" in "export function run()" gives null, and a dotted
        // target with "=" gives the assigned property. A bare "run(x) {" gives the object
        // property, while "run = (x) =>" is an assignment and gives null.
        assertEquals(null, explain(ts("run", "export function run()")))
        assertEquals(
            "it is assigned to an object's property, and whoever holds the object calls it",
            explain(ts("handler", "app.handler = function ()")),
        )
        assertEquals("a property of an object, and whoever receives the object may call it", explain(ts("run", "run(x) {")))
        assertEquals(null, explain(ts("run", "run = (x) =>")))

        val pyClass = row("Cart", "a.py", 1, 20, kind = "class", language = "python", signature = "class Cart:")
        val py = { name: String -> row(name, "a.py", 2, kind = "method", language = "python", signature = "def $name(self):") }
        // Dunder names count as special even for a constructor. "____", with nothing between the
        // underscores, is treated as an ordinary method, and a plain function with no class gets
        // null.
        assertEquals("a special method: the language calls it for its syntax", explain(py("__len__"), pyClass))
        assertEquals("a special method: the language calls it for its syntax", explain(py("__init__").copy(kind = "constructor"), pyClass))
        assertEquals("a class's method: it may override its base class's, which calls it", explain(py("____"), pyClass))
        assertEquals(null, explain(py("total").copy(kind = "function")))

        val go = { name: String, kind: String -> row(name, "a.go", 2, kind = kind, language = "go", signature = "func $name()") }
        // init is special only as a function; as a method of T it gets the method reason, and
        // other functions get null.
        assertEquals("runs when its package loads", explain(go("init", "function")))
        assertEquals("a method: an interface may call it without naming it", explain(go("init", "method"), row("T", "a.go", 1, 9, kind = "class", language = "go")))
        assertEquals(null, explain(go("run", "function")))

        val rust = { kind: String -> row("new", "a.rs", 2, kind = kind, language = "rust", signature = "fn new()") }
        val rustType = row("Cart", "a.rs", 1, 9, kind = "class", language = "rust", signature = "impl Cart")
        // A Rust constructor gets its reason without a parent; a function gets the method reason
        // only inside the impl row.
        assertEquals("a constructor: it runs when its type is made", explain(rust("constructor")))
        assertEquals("a method: a trait or interface may call it without naming it", explain(rust("function"), rustType))
        assertEquals(null, explain(rust("function")))
    }
}
