package com.selrobex.stardog.query;

/**
 * Stand-in for the database server's prepared query: executing it gives its result.
 */
public interface Query<T> {

	T execute();
}
