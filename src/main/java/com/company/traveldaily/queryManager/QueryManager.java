/*
 * Declares a type with no fields or methods; it holds no state and does nothing.
 */
package com.company.traveldaily.queryManager;

public class QueryManager {
}
