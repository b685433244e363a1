/*
 * Stand-in for how a filter row joins the next one; rows carry the constant's name as text.
 */
package kd.bos.entity.filter;

public enum LogicOperate {
    AND,
    OR
}
