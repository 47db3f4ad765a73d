/*
 * Lists three day kinds, COV, SPM and DAY, with no fields or methods.
 */
package com.ralrilia.ralrilia.us.data.model;

public enum DayType {
    COV, SPM, DAY
}
