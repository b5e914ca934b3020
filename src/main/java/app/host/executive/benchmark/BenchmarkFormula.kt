/*
 * Evaluates the formula by recursive descent, where expression handles + and -, term handles * and
 * /, and atom handles unary minus, parentheses, names and literals. All three share the cursor
 * index and the used set, which advance as text is consumed. Each value is kept as a reduced
 * fraction of BigIntegers, and rounding happens only once, in run.
 */
package app.host.executive.benchmark

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Evaluates a small arithmetic formula over named decimal inputs using exact
 * fractions. Every input must be referenced, and the only allowed literals
 * are 0, 1 and 100.
 */
internal class BenchmarkFormula(private val text: String, private val inputs: Map<String, BigDecimal>) {
    /**
     * Parse cursor into text, shared by every parsing method.
     */
    private var index = 0
    /**
     * Each bound name that was read; a set, so repeating a name is allowed.
     */
    private val used = linkedSetOf<String>()

    fun run(scale: Int = 28): BigDecimal {
        require(text.length <= 1_024 && inputs.size <= 32 && scale in 0..28) { "formula bounds exceeded" }
        val value = expression()
        skipSpaces()
        // The index check rejects trailing text: "a b" parses a, then stops at b.
        require(index == text.length && used == inputs.keys) { "formula must use every input exactly as named and nothing else" }
        return value.roundTo(scale)
    }

    private fun skipSpaces() { while (index < text.length && text[index].isWhitespace()) index++ }
    /**
     * Skips whitespace before matching, so spaces between tokens are accepted.
     */
    private fun take(c: Char): Boolean { skipSpaces(); return if (index < text.length && text[index] == c) { index++; true } else false }

    /**
     * Left-associative: "a-b-c" evaluates as (a-b)-c.
     */
    private fun expression(): ExactFraction {
        var value = term()
        while (true) value = when {
            take('+') -> value.add(term())
            take('-') -> value.subtract(term())
            else -> return value
        }
    }

    /**
     * Called from expression, so * and / bind tighter than + and -.
     */
    private fun term(): ExactFraction {
        var value = atom()
        while (true) value = when {
            take('*') -> value.multiply(atom())
            take('/') -> value.divide(atom())
            else -> return value
        }
    }

    private fun atom(): ExactFraction {
        // Recurses, so "--a" yields a.
        if (take('-')) return atom().negate()
        if (take('(')) {
            val value = expression()
            require(take(')')) { "missing )" }
            return value
        }
        skipSpaces()
        val start = index
        // Dots and digits scan into one token, so "1.5" is read whole and then rejected unless it
        // is an input key.
        while (index < text.length && text[index].let { it.isLetterOrDigit() || it == '_' || it == '.' }) index++
        val name = text.substring(start, index)
        require(name.isNotEmpty()) { "empty term" }
        // Input names are checked before literals, so a key named "100" takes precedence.
        inputs[name]?.let { used += name; return ExactFraction.of(it) }
        require(name == "0" || name == "1" || name == "100") { "unbound term $name" }
        return ExactFraction.of(BigDecimal(name))
    }

    private class ExactFraction private constructor(
        private val numerator: BigInteger,
        private val denominator: BigInteger,
    ) {
        fun add(other: ExactFraction): ExactFraction = of(numerator * other.denominator + other.numerator * denominator, denominator * other.denominator)
        fun subtract(other: ExactFraction): ExactFraction = add(other.negate())
        fun multiply(other: ExactFraction): ExactFraction = of(numerator * other.numerator, denominator * other.denominator)
        fun divide(other: ExactFraction): ExactFraction = of(numerator * other.denominator, denominator * other.numerator)
        fun negate(): ExactFraction = ExactFraction(numerator.negate(), denominator)
        /**
         * HALF_UP at the requested scale: 2/3 at scale 2 gives 0.67.
         */
        fun roundTo(scale: Int): BigDecimal = BigDecimal(numerator).divide(BigDecimal(denominator), scale, RoundingMode.HALF_UP)

        companion object {
            // 1.25 has unscaled 125 and scale 2, giving 125/100, reduced to 5/4; 1E+2 gives 100/1.
            fun of(value: BigDecimal): ExactFraction =
                if (value.scale() >= 0) of(value.unscaledValue(), BigInteger.TEN.pow(value.scale()))
                else of(value.unscaledValue() * BigInteger.TEN.pow(-value.scale()), BigInteger.ONE)

            private fun of(numerator: BigInteger, denominator: BigInteger): ExactFraction {
                // Dividing by an atom equal to zero reaches here, because divide puts that zero
                // numerator into the denominator.
                if (denominator.signum() == 0) throw ArithmeticException("division by zero")
                if (numerator.bitLength() > 262_144 || denominator.bitLength() > 262_144) throw ArithmeticException("calculation too large")
                val divisor = numerator.gcd(denominator)
                // Multiplying by the denominator's sign keeps the denominator positive: 3/-6
                // becomes -1/2.
                val sign = BigInteger.valueOf(denominator.signum().toLong())
                return ExactFraction(numerator / divisor * sign, denominator.abs() / divisor)
            }
        }
    }
}
