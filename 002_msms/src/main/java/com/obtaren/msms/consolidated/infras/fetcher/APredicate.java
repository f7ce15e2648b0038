/*
 * Tests a single, possibly null, string against a condition through the one abstract method
 * isMatch. The leaf classes cover exact, not-equal, contains, prefix, comma-separated and
 * set-membership tests, most in a case-sensitive and a case-insensitive form. AndPredicate and
 * OrPredicate combine two predicates, so conditions nest into trees that are evaluated top-down on
 * the same input. Each class defines value-based equals and hashCode from its stored operand and
 * checks the exact runtime class, so two predicates of the same kind and operand compare equal.
 * The classes are Serializable, so a predicate tree can be serialized as long as its operands can.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import java.io.Serializable;
import java.util.Set;

/**
 * This abstract class represents a predicate to check if a value of type String match or not
 */
public abstract class APredicate implements Serializable {

    private static final long serialVersionUID = 6426989668390916668L;
    /**
     * Shared instance whose isMatch returns true for every input, null included; FALSE_PREDICATE
     * is its opposite and returns false for every input.
     */
    public static final DummyPredicate TRUE_PREDICATE = new DummyPredicate(true);
    public static final DummyPredicate FALSE_PREDICATE = new DummyPredicate(false);
    
    /**
     * Receives the value under test, which may be null; each subclass decides how null is treated,
     * and most of them return false for a null input.
     */
    public abstract boolean isMatch(String value);

    /**
     * Substring test that ignores case: the stored operand is lowercased once, and each input is
     * lowercased before the search.
     */
    public static class InsensetiveContainsPredicate extends APredicate {

        private static final long serialVersionUID = -1178621404941575581L;
        private String containedValue;

        public InsensetiveContainsPredicate(String containedValue) {
            // Lowercasing the operand here means isMatch only has to lowercase the input; both
            // calls use the default locale, so the two sides are converted the same way.
            this.containedValue = containedValue != null ? containedValue.toLowerCase() : null;
        }

        @Override
        public boolean isMatch(String value) {
            // A null input never matches. With the operand "Disk" stored as "disk", the input
            // "MainDISK01" becomes "maindisk01", which contains "disk", so the result is true.
            return value == null ? false : value.toLowerCase().contains(containedValue);
        }
        
        @Override
        public String toString() {
            return " insensitive contains " + containedValue;
        }

        @Override
        public int hashCode() {
            // Same scheme in every class: 31 * 1 + the operand's hash, or 31 when the operand is
            // null, so equal operands always give equal hashes.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((containedValue == null) ? 0 : containedValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing exact classes keeps predicates of different kinds apart even when they
            // hold the same operand, such as an EqualsPredicate and a NotEqualsPredicate on "x".
            if (getClass() != obj.getClass())
                return false;
            InsensetiveContainsPredicate other = (InsensetiveContainsPredicate) obj;
            // Two null operands count as equal; otherwise the stored, already lowercased, strings
            // are compared.
            if (containedValue == null) {
                if (other.containedValue != null)
                    return false;
            }
            else if (!containedValue.equals(other.containedValue))
                return false;
            return true;
        }
    }
    
    /**
     * Exact, case-sensitive string equality in which null is an ordinary value.
     */
    public static class EqualsPredicate extends APredicate {

        private static final long serialVersionUID = -5940543555243663181L;
        private String compareToValue;

        public EqualsPredicate(String value) {
            this.compareToValue = value;
        }

        @Override
        public boolean isMatch(String value) {
            // The reference check makes a null operand match only a null input; otherwise
            // String.equals decides, so "abc" matches "abc" but not "ABC", and a null input never
            // matches a non-null operand.
            return compareToValue == value || (compareToValue != null && compareToValue.equals(value));
        }
        
        @Override
        public String toString() {
            return " = \"" + compareToValue + "\"";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((compareToValue == null) ? 0 : compareToValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EqualsPredicate other = (EqualsPredicate) obj;
            if (compareToValue == null) {
                if (other.compareToValue != null)
                    return false;
            }
            else if (!compareToValue.equals(other.compareToValue))
                return false;
            return true;
        }
    }
    
    /**
     * Negation of EqualsPredicate for the same operand: it matches exactly the inputs that
     * EqualsPredicate rejects.
     */
    public static class NotEqualsPredicate extends APredicate {

        private static final long serialVersionUID = -711954442389902628L;
        private String compareToValue;

        public NotEqualsPredicate(String value) {
            this.compareToValue = value;
        }

        @Override
        public boolean isMatch(String value) {
            // A null operand matches every non-null input and rejects null; a non-null operand
            // such as "abc" rejects only "abc", so both null and "ABC" match.
            return !(compareToValue == value || (compareToValue != null && compareToValue.equals(value)));
        }
        
        @Override
        public String toString() {
            return " != " + compareToValue;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((compareToValue == null) ? 0 : compareToValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NotEqualsPredicate other = (NotEqualsPredicate) obj;
            if (compareToValue == null) {
                if (other.compareToValue != null)
                    return false;
            }
            else if (!compareToValue.equals(other.compareToValue))
                return false;
            return true;
        }
    }
    
    /**
     * Equality that ignores case; the operand is kept as given, not lowercased.
     */
    public static class InsensitiveEqualsPredicate extends APredicate {

        private static final long serialVersionUID = 4180644066315725429L;
        private String compareToValue;

        public InsensitiveEqualsPredicate(String value) {
            this.compareToValue = value;
        }

        @Override
        public boolean isMatch(String value) {
            // Both null match through the reference check; equalsIgnoreCase returns false for a
            // null input, so "ABC" matches "abc" but a null input never matches a non-null
            // operand.
            return compareToValue == value || (compareToValue != null && compareToValue.equalsIgnoreCase(value));
        }
        
        @Override
        public String toString() {
            return " insensitive equals " + compareToValue;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((compareToValue == null) ? 0 : compareToValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            InsensitiveEqualsPredicate other = (InsensitiveEqualsPredicate) obj;
            // Predicate equality compares the stored operands with exact case, so predicates built
            // from "ABC" and "abc" are not equal even though they match the same inputs.
            if (compareToValue == null) {
                if (other.compareToValue != null)
                    return false;
            }
            else if (!compareToValue.equals(other.compareToValue))
                return false;
            return true;
        }
    }
    
    /**
     * Treats the input as a comma-separated list and matches when any single entry equals the
     * stored value, ignoring case.
     */
    public static class CsvInsensitiveContainsPredicate extends APredicate {

        private static final long serialVersionUID = -1882865090801387027L;
        private String value;

        public CsvInsensitiveContainsPredicate(String value) {
            this.value = value;
        }

        @Override
        public boolean isMatch(String csv) {
            // A null list or a null stored value never matches.
            if (csv == null || value == null) {
                return false;
            }
            // Entries are taken as they stand, without trimming. With value "b", the input "a,B,c"
            // matches through the entry "B", while "ab,c" does not, since no whole entry equals
            // "b".
            String[] values = csv.split(",");
            for (String singelValue : values) {
                if (singelValue.equalsIgnoreCase(value)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public String toString() {
            return " Csv Insensitive Contains " + value;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CsvInsensitiveContainsPredicate other = (CsvInsensitiveContainsPredicate) obj;
            if (value == null) {
                if (other.value != null)
                    return false;
            }
            else if (!value.equals(other.value))
                return false;
            return true;
        }
    }

    /**
     * Negation of InsensitiveEqualsPredicate: matches every input that is not equal to the operand
     * when case is ignored.
     */
    public static class InsensitiveNotEqualsPredicate extends APredicate {

        private static final long serialVersionUID = -1882865090801387027L;
        private String compareToValue;

        public InsensitiveNotEqualsPredicate(String value) {
            this.compareToValue = value;
        }

        @Override
        public boolean isMatch(String value) {
            // With operand "abc", inputs "ABC" and "abc" are rejected and null matches; with a
            // null operand, only a null input is rejected.
            return !(compareToValue == value || (compareToValue != null && compareToValue.equalsIgnoreCase(value)));
        }
        
        @Override
        public String toString() {
            return " insensitive not equals " + compareToValue;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((compareToValue == null) ? 0 : compareToValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            InsensitiveNotEqualsPredicate other = (InsensitiveNotEqualsPredicate) obj;
            if (compareToValue == null) {
                if (other.compareToValue != null)
                    return false;
            }
            else if (!compareToValue.equals(other.compareToValue))
                return false;
            return true;
        }
    }
    
    /**
     * Case-sensitive prefix test; a null input never matches.
     */
    public static class StartsWithPredicate extends APredicate {

        private static final long serialVersionUID = 5101994609801136184L;
        private String compareToValue;

        public StartsWithPredicate(String value) {
            this.compareToValue = value;
        }

        @Override
        public boolean isMatch(String value) {
            // With operand "srv", "srv01" matches and "SRV01" does not.
            return value != null && value.startsWith(compareToValue);
        }
        
        @Override
        public String toString() {
            return " starts with " + compareToValue;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((compareToValue == null) ? 0 : compareToValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            StartsWithPredicate other = (StartsWithPredicate) obj;
            if (compareToValue == null) {
                if (other.compareToValue != null)
                    return false;
            }
            else if (!compareToValue.equals(other.compareToValue))
                return false;
            return true;
        }
    }
    
    /**
     * Prefix test that ignores case by lowercasing the operand once and each input on every call.
     */
    public static class InsensitiveStartsWithPredicate extends APredicate {

        private static final long serialVersionUID = -8323595318754079283L;
        private String compareToValue = null;

        public InsensitiveStartsWithPredicate(String value) {
            // For a null argument the field keeps its null initial value; otherwise it holds the
            // lowercased operand.
            if (value != null) {
                compareToValue = value.toLowerCase();
            }            
        }

        @Override
        public boolean isMatch(String value) {
            // With the argument "Srv" stored as "srv", the input "SRV01" is lowercased to "srv01"
            // and matches; a null input returns false before any conversion.
            return value != null && value.toLowerCase().startsWith(compareToValue);
        }
        
        @Override
        public String toString() {
            return " insensitive starts with " + compareToValue;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((compareToValue == null) ? 0 : compareToValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            InsensitiveStartsWithPredicate other = (InsensitiveStartsWithPredicate) obj;
            if (compareToValue == null) {
                if (other.compareToValue != null)
                    return false;
            }
            else if (!compareToValue.equals(other.compareToValue))
                return false;
            return true;
        }
    }

    /**
     * Matches when either of two child predicates matches; the children can themselves be
     * composites, forming a tree.
     */
    public static class OrPredicate extends APredicate {

        private static final long serialVersionUID = -9145126650987989463L;
        private APredicate predicate1 = null;
        private APredicate predicate2 = null;

        public OrPredicate(APredicate predicate1, APredicate predicate2) {
            this.predicate1 = predicate1;
            this.predicate2 = predicate2;
        }

        @Override
        public boolean isMatch(String value) {
            // Evaluation short-circuits: predicate2 runs only when predicate1 rejects the value,
            // so putting the cheaper or more likely test first saves work.
            return predicate1.isMatch(value) || predicate2.isMatch(value);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash depends on the order of the children, and equals compares them position by
            // position, so OrPredicate(a, b) and OrPredicate(b, a) are not equal even though they
            // match the same inputs.
            result = prime * result + ((predicate1 == null) ? 0 : predicate1.hashCode());
            result = prime * result + ((predicate2 == null) ? 0 : predicate2.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OrPredicate other = (OrPredicate) obj;
            if (predicate1 == null) {
                if (other.predicate1 != null)
                    return false;
            }
            else if (!predicate1.equals(other.predicate1))
                return false;
            if (predicate2 == null) {
                if (other.predicate2 != null)
                    return false;
            }
            else if (!predicate2.equals(other.predicate2))
                return false;
            return true;
        }
    }
    
    /**
     * Matches only when both child predicates match the same value.
     */
    public static class AndPredicate extends APredicate {

        private static final long serialVersionUID = -5934734496654288629L;
        private APredicate predicate1 = null;
        private APredicate predicate2 = null;

        public AndPredicate(APredicate predicate1, APredicate predicate2) {
            this.predicate1 = predicate1;
            this.predicate2 = predicate2;
        }

        @Override
        public boolean isMatch(String value) {
            // Short-circuits the other way: predicate2 runs only when predicate1 has already
            // matched.
            return predicate1.isMatch(value) && predicate2.isMatch(value);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((predicate1 == null) ? 0 : predicate1.hashCode());
            result = prime * result + ((predicate2 == null) ? 0 : predicate2.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AndPredicate other = (AndPredicate) obj;
            if (predicate1 == null) {
                if (other.predicate1 != null)
                    return false;
            }
            else if (!predicate1.equals(other.predicate1))
                return false;
            if (predicate2 == null) {
                if (other.predicate2 != null)
                    return false;
            }
            else if (!predicate2.equals(other.predicate2))
                return false;
            return true;
        }
    }

    /**
     * Fixed-answer predicate behind TRUE_PREDICATE and FALSE_PREDICATE; the class is private, so
     * those two constants are its only instances.
     */
    private static class DummyPredicate extends APredicate {

        private static final long serialVersionUID = -5505054105733302136L;
        private boolean returnedValue;

        public DummyPredicate(boolean returnedValue) {
            this.returnedValue = returnedValue;
        }

        @Override
        public boolean isMatch(String value) {
            // The input is ignored, so null, empty or any other string all get the same answer.
            return returnedValue;
        }
        
        @Override
        public String toString() {
            return " Always " + returnedValue;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same constants as Boolean.hashCode: true gives 31 + 1231 = 1262 and false
            // gives 31 + 1237 = 1268.
            result = prime * result + (returnedValue ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DummyPredicate other = (DummyPredicate) obj;
            if (returnedValue != other.returnedValue)
                return false;
            return true;
        }
        
    }
    
    /**
     * Matches when the input is a member of the given set, using that set's own contains test, so
     * case sensitivity depends on the set passed in.
     */
    public static class SetContainsPredicate extends APredicate {

        private static final long serialVersionUID = -8185811368076092696L;

        private Set<String> setValues;
        
        public SetContainsPredicate(Set<String> values) {
            // The caller's set is stored by reference, so later changes to it change what this
            // predicate matches and what its hashCode returns.
            setValues = values;            
        }

        @Override
        public boolean isMatch(String value) {
            // A null set matches nothing.
            return setValues != null && setValues.contains(value);
        }
        
        @Override
        public String toString() {
            // Lists the members through the set's own toString, for example " In [a, b]".
            return " In " + setValues;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((setValues == null) ? 0 : setValues.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SetContainsPredicate other = (SetContainsPredicate) obj;
            if (setValues == null) {
                if (other.setValues != null)
                    return false;
            }
            else if (!setValues.equals(other.setValues))
                return false;
            return true;
        }
        
    }
    
    /**
     * Complement of SetContainsPredicate for the same set: matches any input that is not a member.
     */
    public static class SetNotContainsPredicate extends APredicate {

        private static final long serialVersionUID = 1307110769848536625L;

        private Set<String> setValues;
        
        public SetNotContainsPredicate(Set<String> values) {
            setValues = values;            
        }

        @Override
        public boolean isMatch(String value) {
            // A null set matches every input, the reverse of SetContainsPredicate, where a null
            // set matches nothing.
            return setValues == null || !setValues.contains(value);
        }
        
        @Override
        public String toString() {
            // As with SetContainsPredicate, the operand is held by reference, so later changes to
            // the caller's set alter both matching and this text.
            return " Not In " + setValues;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((setValues == null) ? 0 : setValues.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SetNotContainsPredicate other = (SetNotContainsPredicate) obj;
            if (setValues == null) {
                if (other.setValues != null)
                    return false;
            }
            else if (!setValues.equals(other.setValues))
                return false;
            return true;
        }
        
    }

}
