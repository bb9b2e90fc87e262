/*
 * Stand-in for a Liquibase Pro structure type (see README, "stubs/"). The real one ships only
 * under the vendor's own licence; this plain stored-logic object lets the plug-in name the type.
 */
package com.datical.liquibase.ext.storedlogic.checkconstraint;

import liquibase.structure.core.StoredDatabaseLogic;

public class CheckConstraint extends StoredDatabaseLogic<CheckConstraint> {
}
