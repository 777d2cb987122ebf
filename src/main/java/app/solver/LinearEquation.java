/*
 * One row of a linear system, read as pivotVariable = constant + the sum of coefficient times
 * variable, with its terms kept in a TermList. Rows are built with addError, createRowGreaterThan
 * or createRowLowerThan. A caller then picks a pivot with getPivotCandidate, normalises the row
 * with setPivot, and removes known or pivoted variables with removeVariable and substituteRow.
 * When a row loses its last term it is marked resolved and the EquationSystem's emptyRowFound flag
 * is raised. The NavigationState passed in is shared with the TermList, which uses it to turn
 * variable ids back into Variable objects.
 */
package app.solver;

import androidx.activity.h_2;

import java.util.ArrayList;

import navigation.NavigationState;

public class LinearEquation {
    public final TermList terms;
    /**
     * The left-hand variable once setPivot has run; null before that.
     */
    public Variable pivotVariable = null;
    /**
     * Constant part of the right-hand side.
     */
    public float constant = 0.0F;
    public final ArrayList entries = new ArrayList();
    /**
     * Set when removeVariable or substituteRow leaves the row with no terms.
     */
    public boolean resolved = false;

    public LinearEquation(NavigationState cache) {
        this.terms = new TermList(this, cache);
    }

    /**
     * Adds two fresh variables, both created from the same value argument, with coefficients +1
     * and -1.
     */
    public final void addError(EquationSystem system, int value) {
        Variable first = system.newVariable(value);
        this.terms.put(first, 1.0F);
        Variable second = system.newVariable(value);
        this.terms.put(second, -1.0F);
    }

    /**
     * The absolute value of margin becomes the constant, and its sign chooses the term signs.
     * Margin 5 gives 5 - first + second + third, and margin -5 gives 5 + first - second - third. A
     * margin of 0 leaves the constant unchanged and uses the positive pattern.
     */
    public final void createRowGreaterThan(Variable first, Variable second, Variable third, int margin) {
        boolean negative = false;
        if (margin != 0) {
            int amount = margin;
            if (margin < 0) {
                amount = margin * -1;
                negative = true;
            }

            this.constant = (float) amount;
        }

        if (!negative) {
            this.terms.put(first, -1.0F);
            this.terms.put(second, 1.0F);
            this.terms.put(third, 1.0F);
        } else {
            this.terms.put(first, 1.0F);
            this.terms.put(second, -1.0F);
            this.terms.put(third, -1.0F);
        }

    }

    /**
     * Same scheme with the sign of third flipped: margin 5 gives 5 - first + second - third, and
     * margin -5 gives 5 + first - second + third.
     */
    public final void createRowLowerThan(Variable first, Variable second, Variable third, int margin) {
        boolean negative = false;
        if (margin != 0) {
            int amount = margin;
            if (margin < 0) {
                amount = margin * -1;
                negative = true;
            }

            this.constant = (float) amount;
        }

        if (!negative) {
            this.terms.put(first, -1.0F);
            this.terms.put(second, 1.0F);
            this.terms.put(third, -1.0F);
        } else {
            this.terms.put(first, 1.0F);
            this.terms.put(second, -1.0F);
            this.terms.put(third, 1.0F);
        }

    }

    /**
     * Looks only at terms with a negative coefficient whose variable has type 3 or 4, is not
     * flagged in excluded (indexed by variable id) and is not skip. It returns the one with the
     * most negative coefficient; on a tie the earlier term in the list wins. For example, eligible
     * terms -2a and -3b give b. It returns null when no term qualifies.
     */
    public final Variable getPivotCandidate(boolean[] excluded, Variable skip) {
        int count = this.terms.getSize();
        Variable candidate = null;
        float lowest = 0.0F;

        for (int index = 0; index < count; ++index) {
            float coefficient = this.terms.getCoefficientAt(index);
            if (coefficient < 0.0F) {
                Variable variable = this.terms.getVariable(index);
                if ((excluded == null || !excluded[variable.id]) && variable != skip) {
                    int type = variable.type;
                    if ((type == 3 || type == 4) && coefficient < lowest) {
                        lowest = coefficient;
                        candidate = variable;
                    }
                }
            }
        }

        return candidate;
    }

    /**
     * A previous pivot goes back into the terms with coefficient -1 and its rowIndex is reset to
     * -1. The new pivot is then taken out, and the constant and every remaining coefficient are
     * divided by minus its old coefficient. Example: 4 + 2x + y with pivot x gives divisor -2, so
     * the row becomes x = -2 - 0.5y. A divisor of exactly 1 skips the division.
     */
    public final void setPivot(Variable variable) {
        Variable previous = this.pivotVariable;
        if (previous != null) {
            this.terms.put(previous, -1.0F);
            this.pivotVariable.rowIndex = -1;
            this.pivotVariable = null;
        }

        float divisor = this.terms.remove(variable, true) * -1.0F;
        this.pivotVariable = variable;
        if (divisor != 1.0F) {
            this.constant /= divisor;
            TermList terms = this.terms;
            int current = terms.head;

            for (int index = 0; current != -1 && index < terms.size; ++index) {
                terms.coefficients[current] /= divisor;
                current = terms.nextIndices[current];
            }

        }
    }

    /**
     * Does nothing unless the variable has a value. Otherwise its coefficient times that value is
     * folded into the constant and the term is dropped; for example, constant 1, coefficient 3 and
     * value 2 give constant 7.
     */
    public final void removeVariable(EquationSystem system, Variable variable, boolean updateVariable) {
        if (variable.hasValue) {
            float coefficient = this.terms.getCoefficient(variable);
            this.constant = variable.value * coefficient + this.constant;
            this.terms.remove(variable, updateVariable);
            if (updateVariable) {
                variable.detachFrom(this);
            }

            if (this.terms.getSize() == 0) {
                this.resolved = true;
                system.emptyRowFound = true;
            }
        }

    }

    /**
     * Same as getPivotCandidate with nothing skipped.
     */
    public Variable pickPivot(boolean[] excluded) {
        return this.getPivotCandidate(excluded, null);
    }

    /**
     * True only when there is no pivot, the constant is zero and there are no terms.
     */
    public boolean isEmpty() {
        return this.pivotVariable == null && this.constant == 0.0F && this.terms.getSize() == 0;
    }

    /**
     * Replaces the definition's pivot in this row by the definition's right-hand side. The pivot's
     * coefficient here (factor) scales each definition term and the definition's constant.
     * Example: this row 1 + 2p with definition p = 3 + y becomes 7 + 2y. Unlike removeVariable, it
     * marks the row resolved only if this row has a pivot of its own.
     */
    public void substituteRow(EquationSystem system, LinearEquation definition, boolean updateVariable) {
        TermList terms = this.terms;
        float factor = terms.getCoefficient(definition.pivotVariable);
        terms.remove(definition.pivotVariable, updateVariable);
        TermList definitionTerms = definition.terms;
        int count = definitionTerms.getSize();

        for (int index = 0; index < count; ++index) {
            Variable variable = definitionTerms.getVariable(index);
            // add merges terms by variable id and drops any sum that lands within 0.001 of zero,
            // so terms that cancel disappear.
            terms.add(variable, definitionTerms.getCoefficient(variable) * factor, updateVariable);
        }

        this.constant = definition.constant * factor + this.constant;
        if (updateVariable) {
            definition.pivotVariable.detachFrom(this);
        }

        if (this.pivotVariable != null && this.terms.getSize() == 0) {
            this.resolved = true;
            system.emptyRowFound = true;
        }
    }

    /**
     * Writes the pivot, or 0 when there is none, then the constant if it is non-zero, then each
     * non-zero term. The first term gets a "- " prefix only when negative, and later terms get " +
     * " or " - "; in both cases the printed coefficient is made positive. A coefficient of 1
     * prints only the variable's name.
     */
    @Override
    public String toString() {
        String text = h_2.l(this.pivotVariable == null ? "0" : "" + this.pivotVariable, " = ");
        boolean hasTerm;
        if (this.constant != 0.0F) {
            text = StringBuilders.newBuilder(text).append(this.constant).toString();
            hasTerm = true;
        } else {
            hasTerm = false;
        }

        int count = this.terms.getSize();
        for (int index = 0; index < count; ++index) {
            Variable variable = this.terms.getVariable(index);
            if (variable != null) {
                float coefficient = this.terms.getCoefficientAt(index);
                if (coefficient != 0.0F) {
                    String name = variable.toString();
                    if (!hasTerm) {
                        if (coefficient < 0.0F) {
                            text = h_2.l(text, "- ");
                            coefficient *= -1.0F;
                        }
                    } else if (coefficient > 0.0F) {
                        text = h_2.l(text, " + ");
                    } else {
                        text = h_2.l(text, " - ");
                        coefficient *= -1.0F;
                    }

                    if (coefficient == 1.0F) {
                        text = h_2.l(text, name);
                    } else {
                        text = text + coefficient + " " + name;
                    }

                    hasTerm = true;
                }
            }
        }

        // With no constant and no printed terms, "0.0" stands for an empty right-hand side.
        return hasTerm ? text : h_2.l(text, "0.0");
    }
}
