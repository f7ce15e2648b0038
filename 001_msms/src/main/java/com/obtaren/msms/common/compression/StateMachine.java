package com.obtaren.msms.common.compression;

import java.util.HashMap;
import java.util.Map;

/*
 * A state machine that used for finding a given patten in a string.
 * The processor's interface is to get another character from the buffer and return state which is invalid, valid, or accepting.
 * If the state is invalid construction of another state machine is required for parsing.
 * If the stae is accepting the pattern was found.
 * 
 * The state machine also knows how many chars was read before the acceptance state was reached.
 * 
 */

public class StateMachine
{
	public enum STATE_TYPE {START_STATE,ACCEPTING_STATE,INTERNAL_STATE};
	
	private State state = null;
	private State initialState = null;
	
	/**
	 * Length of the pattern prefix matched so far, which is the consumedChars of the current
	 * state.
	 */
	private int numberCharsConsumed = 0;
	
	private StateMachine()
	{}
	
	public static StateMachine createStateMachineForContainsPattern(String pattern)
	{
		return new StateMachine(getInitialStateForContains(pattern));
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	//  The state machine APIs
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	
	StateMachine(State initialState)
	{
		this.initialState = initialState;
		this.state = initialState;
		numberCharsConsumed = 0;
	}
	
	/*
	 * @param c
	 * @return - the type of the state reached by the transition caused by c
	 */
	public STATE_TYPE transition(char c)
	{
		// On a miss, the current char is tried again as the start of a new match. If it is not the
		// pattern's first char, the machine goes back to the start with a count of 0. After the
		// accepting state every char is a miss, so matching starts over.
		numberCharsConsumed++;
		
		State orig = state;
		
		state = state.doTransition(c);
		
		if (state == null)
		{
			state = orig.doRecuctionTransition(c);
			
			if (state == null)
			{
				state = initialState.doTransition(c);
				if (state == null)
				{
					reset();
				}
				else
					numberCharsConsumed = 1;
			}
			else
				numberCharsConsumed = state.consumedChars;
		}
		
		return state.type;
	}
	
	
	public int getNumberOfCharsConsumed()
	{
		return numberCharsConsumed;
	}
	
	
	public void reset()
	{
		this.state = initialState;
		this.numberCharsConsumed = 0;
	}
	
	

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	//  The state implementation
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	
	private class State
	{
		private int consumedChars = -1;
		
		State(STATE_TYPE type, int consumedChars)
		{
			this.type = type;
			this.consumedChars = consumedChars;
		}
		
		Map<Character, State> transitions = new HashMap<Character, StateMachine.State>();
		
		Map<Character, State> reductionTransitions = new HashMap<Character, StateMachine.State>();
		
		State doTransition(char c)
		{
			return transitions.get(c);
		}
		
		State doRecuctionTransition(char c)
		{
			return reductionTransitions.get(c);
		}
		
		STATE_TYPE type = STATE_TYPE.INTERNAL_STATE; // start state, valid state, accepting state
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Creation of state machine for finding pattern in the input.
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public static synchronized State getInitialStateForContains(String pattern)
	{
		// States are cached per pattern and shared by all machines. They are only written while
		// being built inside this synchronized method, and each machine keeps its own current
		// state.
		State state = patterns.get(pattern);
		if (state != null)
			return state;
		
		state = buildStateForContains(pattern);
		patterns.put(pattern, state);
		
		return state;
	}
	
	

	/*
	 TODO To support key to begin the pattern, the reduction transition should be spitted into  backward transitions an forward transisions
	 This will cause that we don't try to reset() every time there is a miss.
	
	for forward transition we may have 2 svhains: ababc
	
	_/ a/ b /a /b /b   start/ a/ b/a / b /c  finished. 
	
	forward transitions
	a -> 2 , b -> 3 , b->2 ,              , a->2 ,   c->finished.
	
	mistake only in round 3 we will have: abababc 
	
	backward transitions
	a -> vs 0, a,b -> vs 2 , vs 0, a -> vs 2,  a,b -> finished  
	
	a, a,b
	
	<a> <a, b> <a> <a> <b> goto state 1 to het chars 3,4
	Backward transitions does not require reset
	
	 
	 */
	
	
	private static State buildStateForContains(String pattern) throws RuntimeException
	{
		// The first char may not appear again in the pattern. A miss only retries the current
		// char, never earlier ones, which finds every match only when no match can start inside
		// another. An empty pattern throws from substring.
		if (pattern.indexOf(pattern.substring(0,1), 1) != -1)
			throw new RuntimeException("The pattern is not supported");
		
		StateMachine sm = new StateMachine();
		
		State initialState = sm.new State(STATE_TYPE.START_STATE, 0);
		State current = initialState;
		
		int n = 1;
		
		// One state per char in a straight chain: state k means k chars matched, and the last
		// state accepts.
		for(char c : pattern.toCharArray())
		{
			State state = sm.new State(STATE_TYPE.INTERNAL_STATE, n);
			current.transitions.put(c, state);
			
			current = state;
			
			n++;
		}
		
		current.type = STATE_TYPE.ACCEPTING_STATE;
		
		return initialState;
	}
	
	/**
	 * Guarded by the synchronized getInitialStateForContains.
	 */
	private static Map<String, State> patterns = new HashMap<String, State>();
}
