/*
 * An empty interface: implementing it adds no members or behavior.
 */
package com.zalleno.candyjewels.constants;

public interface IConstants {

}
