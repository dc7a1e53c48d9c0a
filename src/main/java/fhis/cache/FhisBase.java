/*
 * Empty abstract base type that FhisData extends.
 */
package fhis.cache;

public abstract class FhisBase
{

}
