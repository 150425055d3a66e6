/*
 * Names the seven kinds of model entity and maps between them, entity instances and display names.
 * toString gives a display name, and VIEW shows as "Collection". parse picks the constant from the
 * runtime class of an entity.
 */
package pl.evdedex.metro.model.enums;

import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.SharedResource;

public enum EntityType 
{
	VIEW("view"),
	CARD_TEMPLATE("cardTemplate"),
	LAYOUT("layout"),
	ARTICLE("article"),
	BANNER("banner"),
	PUBLICATION("publication"),
	SHARED_RESOURCE("sharedResource");
	
	/**
	 * Set from the constructor argument, such as "cardTemplate" for CARD_TEMPLATE, and kept apart
	 * from the display name that toString returns.
	 */
	private String _value;
	
	private EntityType(String value)
	{
		_value = value;
	}
	
	@Override
	public String toString()
	{
		String ret;
		
		switch (this)
		{
			case VIEW:
				ret = "Collection";
				break;
			case CARD_TEMPLATE:
				ret = "CardTemplate";
				break;
			case LAYOUT:
				ret = "Layout";
				break;
			case ARTICLE:
				ret = "Article";
				break;
			case BANNER:
				ret = "Banner";
				break;
			case PUBLICATION:
				ret = "Publication";
				break;
			case SHARED_RESOURCE:
				ret = "SharedResource";
				break;
			default:
				ret = null;
				break;
		}
		return (ret);
	}
	
	/**
	 * Checks the entity's class in the order written and returns the first match, so a Collection
	 * gives VIEW. A null entity, or one that is none of the seven listed classes, gives null.
	 */
	public static EntityType parse(Entity entity)
	{
		return (
				entity instanceof Article ? ARTICLE :
				entity instanceof Collection ? VIEW :
				entity instanceof CardTemplate ? CARD_TEMPLATE :
				entity instanceof Layout ? LAYOUT :
				entity instanceof Banner ? BANNER :
				entity instanceof Publication ? PUBLICATION :
				entity instanceof SharedResource ? SHARED_RESOURCE :
				null
				);
	}
}
