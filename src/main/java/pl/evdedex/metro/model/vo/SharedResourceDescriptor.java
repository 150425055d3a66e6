/*
 * A shared resource's descriptor; it adds nothing to the EntityDescriptor fields.
 */
package pl.evdedex.metro.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {
}
