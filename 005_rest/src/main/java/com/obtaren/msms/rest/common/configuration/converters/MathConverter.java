/*
 * Applies one fixed integer operation to a numeric string, set by a rule made of an operator
 * character followed by a long operand, such as "*60" or "/1000". The constructor parses the rule
 * and picks an Evaluator constant. evaluate parses the input as a long, applies that constant with
 * the stored operand, and returns the result as text.
 */
package com.obtaren.msms.rest.common.configuration.converters;

import org.apache.log4j.Logger;

public class MathConverter implements IStringConverter {

	private static final Logger log = Logger.getLogger(MathConverter.class);
	
	
	private long operand2 = 0;
	private Evaluator eval = null;

	MathConverter(String rule) {

		if (rule == null) {
    		log.error("Illegal rule: null");
			throw new NullPointerException();
		}
		
		String s = rule.trim();

		if (s.length() == 0) {
    		log.error("Illegal rule: empty");
			throw new IllegalFormatException("illegal rule identifier");
		}

		// The first character is the operator and the rest is the operand. Long.parseLong accepts
		// a leading sign, so "--5" means subtract -5.
		char operator = s.charAt(0);
		String val = s.substring(1);

		try {
			this.operand2 = Long.parseLong(val);
		} catch (NumberFormatException nfe) {
    		log.error("Illegal operand format");
			throw new IllegalFormatException(nfe.getMessage());
		}

		switch (operator) {
		case '*':
			this.eval = Evaluator.Mul;
			break;
		case '+':
			this.eval = Evaluator.Add;
			break;
		case '-':
			this.eval = Evaluator.Sub;
			break;
		case '/':
			// Zero is rejected only for division, at construction, so evaluate never divides by
			// zero.
			if (operand2 == 0) {
	    		log.error("Illegal operand: 0");
				throw new IllegalFormatException("divider cannot be 0");
			} else {
				this.eval = Evaluator.Div;
			}
			break;
		default:
    		log.error("Undefined conversion type");
			throw new IllegalFormatException("unknown conversion type");
		}
	}

	/**
	 * Each constant carries its own arithmetic in long, which wraps on overflow. Div truncates
	 * toward zero, so -7 with "/2" gives -3.
	 */
	enum Evaluator {
		Mul {
			long evaluate(long operand1, long operand2) {
				return operand1 * operand2;
			}
		},
		Add {
			long evaluate(long operand1, long operand2) {
				return operand1 + operand2;
			}
		},
		Sub {
			long evaluate(long operand1, long operand2) {
				return operand1 - operand2;
			}
		},
		Div {
			long evaluate(long operand1, long operand2) {
				return operand1 / operand2;
			}
		};

		abstract long evaluate(long operand1, long operand2);
	}

	public String evaluate(String arg) throws IllegalArgumentException {
		long operand1 = 0;

		if (arg == null) {
    		log.error("Illegal argument: null");
			throw new IllegalArgumentException("illegal evaluation argument: null");
		}
		
		try {
			// An empty argument counts as 0, so with "+5" evaluate("") returns "5".
			if (arg.length() == 0) {
				operand1 = 0;
			} else {
				operand1 = Long.parseLong(arg);
			}
		} catch (NumberFormatException nfe) {
    		log.error("Illegal argument format");
			throw new IllegalArgumentException(nfe.getMessage());
		}
		return String.valueOf(eval.evaluate(operand1, operand2));
	}
}
