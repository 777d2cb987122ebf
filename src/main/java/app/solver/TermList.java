/*
 * Sparse list of (variable, coefficient) terms for one LinearEquation, held as a singly linked
 * list threaded through three parallel arrays so that slots can be reused. A new node is linked
 * after the last node with a smaller variable id, which keeps a list built from empty in ascending
 * id order. Each insertion increments the variable's usageCount and attaches it to the owning row.
 * Each removal decrements the count and, when updateVariable is set, detaches the variable. Nodes
 * store only variable ids and are turned back into objects through the cache's variablesById
 * array, so every stored id must index that array.
 */
package app.solver;

import androidx.activity.h_2;

import java.util.Arrays;

import navigation.NavigationState;

public final class TermList {
    public final LinearEquation owner;
    /**
     * Number of linked nodes. Traversals stop after this many steps even if the chain continues.
     */
    public int size = 0;
    /**
     * Array length target; it doubles each time the arrays grow.
     */
    public int capacity = 8;
    /**
     * Variable id held in each slot; remove writes -1 into a slot it frees.
     */
    public int[] variables = new int[8];
    /**
     * Slot of the next node for each slot, or -1 at the end of the chain.
     */
    public int[] nextIndices = new int[8];
    public float[] coefficients = new float[8];
    public int head = -1;
    /**
     * Highest slot handed out so far while not full. Once full, remove points it at the slot just
     * freed so that slot can be reused.
     */
    public int tail = -1;
    /**
     * Set when tail reaches the end of the arrays, so new slots must come from freed ones or from
     * growth.
     */
    public boolean full = false;
    public final NavigationState cache;

    public TermList(LinearEquation linearEquation, NavigationState cache) {
        this.owner = linearEquation;
        this.cache = cache;
    }

    /**
     * Adds value to the variable's coefficient, merging with an existing term for the same id.
     */
    public final void add(Variable variable, float value, boolean updateVariable) {
        // Values within 0.001 of zero are ignored. NaN fails both comparisons and so is still
        // added.
        if (!(value > -0.001F) || !(value < 0.001F)) {
            int current = this.head;
            // An empty list always restarts at slot 0.
            if (current == -1) {
                this.head = 0;
                this.coefficients[0] = value;
                this.variables[0] = variable.id;
                this.nextIndices[0] = -1;
                ++variable.usageCount;
                variable.attachTo(this.owner);
                ++this.size;
                if (!this.full) {
                    ++this.tail;
                    int[] vars = this.variables;
                    if (this.tail >= vars.length) {
                        this.full = true;
                        this.tail = vars.length - 1;
                    }
                }
            } else {
                int index = 0;
                int previous = -1;
                while (current != -1 && index < this.size) {
                    int id = this.variables[current];
                    if (id == variable.id) {
                        float sum = this.coefficients[current] + value;
                        // A sum within 0.001 of zero counts as cancelled, and the node is unlinked
                        // instead of storing a tiny residue.
                        if (sum > -0.001F && sum < 0.001F) {
                            sum = 0.0F;
                        }

                        this.coefficients[current] = sum;
                        if (sum == 0.0F) {
                            if (current == this.head) {
                                this.head = this.nextIndices[current];
                            } else {
                                int[] nextIndices = this.nextIndices;
                                nextIndices[previous] = nextIndices[current];
                            }

                            if (updateVariable) {
                                variable.detachFrom(this.owner);
                            }

                            // When full, the cancelled slot becomes the next candidate for reuse.
                            if (this.full) {
                                this.tail = current;
                            }

                            --variable.usageCount;
                            --this.size;
                            return;
                        }

                        return;
                    }

                    // previous ends as the last node with a smaller id, which is where the new
                    // node is linked in.
                    if (id < variable.id) {
                        previous = current;
                    }

                    current = this.nextIndices[current];
                    ++index;
                }

                // Normally the slot after tail. When full, the slot at tail is reused if remove
                // marked it -1; otherwise the slot falls past the end of the arrays.
                int slot = this.tail + 1;
                if (this.full) {
                    if (this.variables[this.tail] != -1) {
                        slot = this.variables.length;
                    } else {
                        slot = this.tail;
                    }
                }

                // Before growing, scans for the first slot marked -1. Only slots freed by remove
                // carry that mark.
                if (slot >= this.variables.length && this.size < this.variables.length) {
                    for (int free = 0; free < this.variables.length; ++free) {
                        if (this.variables[free] == -1) {
                            slot = free;
                            break;
                        }
                    }
                }

                // Growth example: with 8 slots in use, capacity becomes 16, the new node goes into
                // slot 8, and tail ends at 8.
                if (slot >= this.variables.length) {
                    slot = this.variables.length;
                    this.capacity *= 2;
                    this.full = false;
                    this.tail = slot - 1;
                    this.coefficients = Arrays.copyOf(this.coefficients, this.capacity);
                    this.variables = Arrays.copyOf(this.variables, this.capacity);
                    this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
                }

                this.variables[slot] = variable.id;
                this.coefficients[slot] = value;
                // Links after previous, or in front of head when every existing id is larger.
                if (previous != -1) {
                    this.nextIndices[slot] = this.nextIndices[previous];
                    this.nextIndices[previous] = slot;
                } else {
                    this.nextIndices[slot] = this.head;
                    this.head = slot;
                }

                ++variable.usageCount;
                variable.attachTo(this.owner);
                ++this.size;
                if (!this.full) {
                    ++this.tail;
                }

                if (this.tail >= this.variables.length) {
                    this.full = true;
                    this.tail = this.variables.length - 1;
                }

            }
        }
    }

    /**
     * Detaches every listed variable from the owner and empties the list. Slot contents and usage
     * counts are left as they are, and later inserts overwrite the slots.
     */
    public final void clear() {
        int current = this.head;
        for (int index = 0; current != -1 && index < this.size; current = this.nextIndices[current], index++) {
            Variable variable = ((Variable[]) this.cache.variablesById)[this.variables[current]];
            if (variable != null) {
                variable.detachFrom(this.owner);
            }
        }

        this.head = -1;
        this.tail = -1;
        this.full = false;
        this.size = 0;
    }

    /**
     * Walks the list in order; returns 0 when the variable is absent.
     */
    public final float getCoefficient(Variable variable) {
        int head = this.head;

        for (int index = 0; head != -1 && index < this.size; ++index) {
            if (this.variables[head] == variable.id) {
                return this.coefficients[head];
            }

            head = this.nextIndices[head];
        }

        return 0.0F;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Position counts nodes in list order, not array slots. This is an O(n) walk that returns null
     * past the end.
     */
    public final Variable getVariable(int position) {
        int head = this.head;

        for (int index = 0; head != -1 && index < this.size; ++index) {
            if (index == position) {
                return ((Variable[]) this.cache.variablesById)[this.variables[head]];
            }

            head = this.nextIndices[head];
        }

        return null;
    }

    /**
     * Same walk as getVariable; returns 0 past the end.
     */
    public final float getCoefficientAt(int position) {
        int head = this.head;

        for (int index = 0; head != -1 && index < this.size; ++index) {
            if (index == position) {
                return this.coefficients[head];
            }

            head = this.nextIndices[head];
        }

        return 0.0F;
    }

    /**
     * Sets the coefficient outright instead of adding to it. Apart from that, the search, slot
     * choice and growth work as in add.
     */
    public final void put(Variable variable, float value) {
        // An exact zero removes the term. Unlike add, there is no 0.001 threshold.
        if (value == 0.0F) {
            this.remove(variable, true);
        } else {
            int current = this.head;
            if (current == -1) {
                this.head = 0;
                this.coefficients[0] = value;
                this.variables[0] = variable.id;
                this.nextIndices[0] = -1;
                ++variable.usageCount;
                variable.attachTo(this.owner);
                ++this.size;
                if (!this.full) {
                    ++this.tail;
                    int[] vars = this.variables;
                    if (this.tail >= vars.length) {
                        this.full = true;
                        this.tail = vars.length - 1;
                    }
                }
            } else {
                int index = 0;
                int previous = -1;

                while (current != -1 && index < this.size) {
                    int id = this.variables[current];
                    if (id == variable.id) {
                        this.coefficients[current] = value;
                        return;
                    }

                    if (id < variable.id) {
                        previous = current;
                    }

                    current = this.nextIndices[current];
                    ++index;
                }

                int slot = this.tail + 1;
                if (this.full) {
                    if (this.variables[this.tail] != -1) {
                        slot = this.variables.length;
                    } else {
                        slot = this.tail;
                    }
                }

                if (slot >= this.variables.length && this.size < this.variables.length) {
                    for (int free = 0; free < this.variables.length; ++free) {
                        if (this.variables[free] == -1) {
                            slot = free;
                            break;
                        }
                    }
                }

                if (slot >= this.variables.length) {
                    slot = this.variables.length;
                    this.capacity *= 2;
                    this.full = false;
                    this.tail = slot - 1;
                    this.coefficients = Arrays.copyOf(this.coefficients, this.capacity);
                    this.variables = Arrays.copyOf(this.variables, this.capacity);
                    this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
                }

                this.variables[slot] = variable.id;
                this.coefficients[slot] = value;
                if (previous != -1) {
                    this.nextIndices[slot] = this.nextIndices[previous];
                    this.nextIndices[previous] = slot;
                } else {
                    this.nextIndices[slot] = this.head;
                    this.head = slot;
                }

                ++variable.usageCount;
                variable.attachTo(this.owner);
                int newSize = ++this.size;
                if (!this.full) {
                    ++this.tail;
                }

                // Here full is also set as soon as the node count reaches the array length.
                int length = this.variables.length;
                if (newSize >= length) {
                    this.full = true;
                }

                if (this.tail >= length) {
                    this.full = true;
                    this.tail = length - 1;
                }
            }

        }
    }

    /**
     * Unlinks the variable's node and returns its coefficient, or 0 when the list is empty or the
     * variable is absent.
     */
    public final float remove(Variable variable, boolean updateVariable) {
        int current = this.head;
        if (current == -1) {
            return 0.0F;
        } else {
            int index = 0;
            int previous = -1;

            while (current != -1 && index < this.size) {
                if (this.variables[current] == variable.id) {
                    if (current == this.head) {
                        this.head = this.nextIndices[current];
                    } else {
                        int[] nextIndices = this.nextIndices;
                        nextIndices[previous] = nextIndices[current];
                    }

                    if (updateVariable) {
                        variable.detachFrom(this.owner);
                    }

                    --variable.usageCount;
                    --this.size;
                    // Marks the slot free so the slot search in add or put can find it later.
                    this.variables[current] = -1;
                    // When full, points tail at the freed slot so the next insert uses it
                    // directly.
                    if (this.full) {
                        this.tail = current;
                    }

                    return this.coefficients[current];
                }

                previous = current;
                current = this.nextIndices[current];
                ++index;
            }

            return 0.0F;
        }
    }

    /**
     * Renders each node from head in list order as its coefficient followed by its variable.
     */
    @Override
    public final String toString() {
        int current = this.head;
        String text = "";
        for (int index = 0; current != -1 && index < this.size; current = this.nextIndices[current], index++) {
            text = StringBuilders.newBuilder(StringBuilders.newBuilder(h_2.l(text, " -> ")).append(this.coefficients[current]).append(" : ").toString())
                    .append(((Variable[]) this.cache.variablesById)[this.variables[current]]).toString();
        }

        return text;
    }
}
