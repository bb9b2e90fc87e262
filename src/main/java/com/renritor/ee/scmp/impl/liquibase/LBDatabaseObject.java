/*
 * Declares an empty public class with no fields or methods, only the implicit default constructor.
 */
package com.renritor.ee.scmp.impl.liquibase;

public class LBDatabaseObject {

}
