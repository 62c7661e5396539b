/*
 * Feeds each string it receives into one MetadataBandGroup, with kind choosing the list. Kinds 0
 * to 5 call addType, addName, addNestType, addNestName, addEnumType and addEnumName in that order,
 * and any other kind calls addClassValue. The group is fixed at construction, so one instance
 * always writes to the same group.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.function.Consumer;

public final class MetadataConsumer implements Consumer {
	public final int kind;
	public final MetadataBandGroup group;
	
	public MetadataConsumer(MetadataBandGroup group, int kind) {
		this.kind = kind;
		this.group = group;
	}
	
	
	@Override
	public final void accept(Object a) {
		switch (kind) {
			case 0: {
				String val = (String) a;
				MetadataBandGroup.addType(group, val);
			} return;
			case 1:
				MetadataBandGroup.addName(group, (String) a);
				return;
			case 2:
				MetadataBandGroup.addNestType(group, (String) a);
				return;
			case 3:
				MetadataBandGroup.addNestName(group, (String) a);
				return;
			case 4:
				MetadataBandGroup.addEnumType(group, (String) a);
				return;
			case 5:
				MetadataBandGroup.addEnumName(group, (String) a);
				return;
			default:
				MetadataBandGroup.addClassValue(group, (String) a);
		}
	}
}
