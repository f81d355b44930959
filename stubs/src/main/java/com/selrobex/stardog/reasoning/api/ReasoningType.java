package com.selrobex.stardog.reasoning.api;

/**
 * Stand-in for the database server's reasoning levels. The stand-in server answers every level
 * other than NONE with RDFS inference.
 */
public enum ReasoningType {
	NONE, RDFS, QL, EL, RL, DL, SL
}
