package org.ellenix.services.siteLocalModelRepository.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ElementNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleElementTypeException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleTypesException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.exceptions.ListSizeNotFitBoundariesException;
import org.ellenix.services.siteLocalModelRepository.exceptions.LowerBoundNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.MaximumEntriesNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.MinimumEntriesNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ModelValidationException;
import org.ellenix.services.siteLocalModelRepository.exceptions.TypeInListNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.UpperBoundNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ValueHigherThanUpperBoundException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ValueLessThanLowerBoundException;
import org.ellenix.services.siteLocalModelRepository.repository.IModelRepository;
import org.ellenix.services.siteLocalModelRepository.repository.LocalCacheRepository;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Checks a model against the models of its types. Each element with a "type" attribute is checked
 * against what it inherits: the type's model names its own type in turn, up to a basic type
 * ("/basic/..."), and the nearest model that sets an attribute or defines a child gives the
 * inherited one. A number ("/basic/number") may narrow the range minimumValue to maximumValue and
 * hold a value in it; a list ("/basic/list") may narrow the range minimumEntries to maximumEntries,
 * which bounds the number of its entries, and restrict the types of its entries by allowedTypes
 * (type ids separated by blanks).
 */
public final class ModelValidator {

	private static final ModelValidator INSTANCE = new ModelValidator();

	private static final String BASIC_PREFIX = "/basic/";

	private static final String NUMBER = "/basic/number";

	private static final String TEXT = "/basic/text";

	private static final String LIST = "/basic/list";

	private static final String TYPE = "type";

	private static final String ALLOWED_TYPES = "allowedTypes";

	private ModelValidator() {
	}

	public static ModelValidator getInstance() {
		return INSTANCE;
	}

	/**
	 * @param modelId the id of the model.
	 * @param modelXml the model.
	 * @param repository the repository that holds the models of the types.
	 * @param resolveTypes whether to read the models of the types; if false, only the basic types
	 *            are known and nothing is inherited.
	 * @throws InvalidModelRepresentation if the model or the model of a type is not well-formed.
	 * @throws IncompatibleModelVersionsException if the repository cannot cache the model of a type.
	 * @throws ModelValidationException the subclass named by the rule that the model breaks.
	 */
	public void validate(final String modelId, final String modelXml, final IModelRepository repository,
			final boolean resolveTypes) throws ParentNotExistingException, NodeLockedException,
			NoPermissionException, RequiredDataMissingException, NodeNotExistingException, ChildLockedException,
			ParentLockedException, InvalidModelRepresentation, IncompatibleModelVersionsException,
			ModelValidationException {
		check(parse(modelXml), repository, resolveTypes);
	}

	/**
	 * Checks an element and its descendants.
	 *
	 * @return the type of the element.
	 */
	private Type check(final Element element, final IModelRepository repository, final boolean resolveTypes)
			throws InvalidModelRepresentation, IncompatibleModelVersionsException, ModelValidationException {
		Type type = new Type(element.getAttribute(TYPE), repository, resolveTypes);
		List<Element> children = children(element);
		if (!children.isEmpty() && (NUMBER.equals(type.kind) || TEXT.equals(type.kind))) {
			throw new ElementNotAllowedException(
					element.getTagName() + " of type " + type.kind + " has child elements");
		}
		if (NUMBER.equals(type.kind)) {
			checkNumber(element, type.attributes);
		} else if (LIST.equals(type.kind)) {
			checkList(element, children.size(), type.attributes);
		}
		String allowedTypes = element.hasAttribute(ALLOWED_TYPES) ? element.getAttribute(ALLOWED_TYPES)
				: type.attributes.getOrDefault(ALLOWED_TYPES, "");
		for (Element child : children) {
			Type childType = check(child, repository, resolveTypes);
			String inheritedType = type.children.get(child.getTagName());
			if (inheritedType != null && !childType.chain.isEmpty() && !childType.chain.contains(inheritedType)) {
				throw new IncompatibleElementTypeException(
						child.getTagName() + " of type " + childType.chain.get(0) + " is not a " + inheritedType);
			}
			if (LIST.equals(type.kind) && !allowedTypes.isBlank()
					&& Collections.disjoint(childType.chain, Arrays.asList(allowedTypes.trim().split("\\s+")))) {
				throw new TypeInListNotAllowedException(
						"The list " + element.getTagName() + " allows no entry " + child.getTagName());
			}
		}
		return type;
	}

	private static void checkNumber(final Element element, final Map<String, String> inherited)
			throws ModelValidationException {
		BigDecimal minimum = number(element.getAttribute("minimumValue"));
		BigDecimal maximum = number(element.getAttribute("maximumValue"));
		BigDecimal inheritedMinimum = number(inherited.get("minimumValue"));
		BigDecimal inheritedMaximum = number(inherited.get("maximumValue"));
		if (less(minimum, inheritedMinimum)) {
			throw new LowerBoundNotAllowedException(
					"minimumValue " + minimum + " is below the inherited " + inheritedMinimum);
		}
		if (less(inheritedMaximum, maximum)) {
			throw new UpperBoundNotAllowedException(
					"maximumValue " + maximum + " is above the inherited " + inheritedMaximum);
		}
		minimum = minimum == null ? inheritedMinimum : minimum;
		maximum = maximum == null ? inheritedMaximum : maximum;
		if (less(maximum, minimum)) {
			throw new LowerBoundNotAllowedException(
					"minimumValue " + minimum + " is above maximumValue " + maximum);
		}
		BigDecimal value = number(element.getTextContent());
		if (less(value, minimum)) {
			throw new ValueLessThanLowerBoundException("The value " + value + " is below " + minimum);
		}
		if (less(maximum, value)) {
			throw new ValueHigherThanUpperBoundException("The value " + value + " is above " + maximum);
		}
	}

	private static void checkList(final Element element, final int entries, final Map<String, String> inherited)
			throws ModelValidationException {
		BigDecimal minimum = number(element.getAttribute("minimumEntries"));
		BigDecimal maximum = number(element.getAttribute("maximumEntries"));
		BigDecimal inheritedMinimum = number(inherited.get("minimumEntries"));
		BigDecimal inheritedMaximum = number(inherited.get("maximumEntries"));
		if (less(minimum, inheritedMinimum)) {
			throw new MinimumEntriesNotAllowedException(
					"minimumEntries " + minimum + " is below the inherited " + inheritedMinimum);
		}
		if (less(inheritedMaximum, maximum)) {
			throw new MaximumEntriesNotAllowedException(
					"maximumEntries " + maximum + " is above the inherited " + inheritedMaximum);
		}
		minimum = minimum == null ? inheritedMinimum : minimum;
		maximum = maximum == null ? inheritedMaximum : maximum;
		if (less(maximum, minimum)) {
			throw new MinimumEntriesNotAllowedException(
					"minimumEntries " + minimum + " is above maximumEntries " + maximum);
		}
		// a list without entries is a list type, not a list, and has no size to check
		BigDecimal size = BigDecimal.valueOf(entries);
		if (entries > 0 && (less(size, minimum) || less(maximum, size))) {
			throw new ListSizeNotFitBoundariesException(
					"The list has " + entries + " entries, not " + minimum + " to " + maximum);
		}
	}

	/**
	 * @return the number in text, or null if text is null or blank.
	 * @throws IncompatibleTypesException if text is no number.
	 */
	private static BigDecimal number(final String text) throws IncompatibleTypesException {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			throw new IncompatibleTypesException(text + " is not a number", e);
		}
	}

	/**
	 * @return whether both numbers are given and the first is less than the second.
	 */
	private static boolean less(final BigDecimal first, final BigDecimal second) {
		return first != null && second != null && first.compareTo(second) < 0;
	}

	private static List<Element> children(final Element element) {
		List<Element> children = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static Element parse(final String modelXml) throws InvalidModelRepresentation {
		return LocalCacheRepository.parse(modelXml).getDocumentElement();
	}

	/**
	 * What an element inherits from its type.
	 */
	private static final class Type {

		/** The type, the type of its model and so on; empty for an element without type. */
		private final List<String> chain = new ArrayList<>();

		/** The last type of the chain: the basic type if the models were read. */
		private String kind = "";

		/** The nearest value of each attribute that the models of the chain set. */
		private final Map<String, String> attributes = new HashMap<>();

		/** The type of each child that the models of the chain define, by its name. */
		private final Map<String, String> children = new HashMap<>();

		private Type(final String type, final IModelRepository repository, final boolean resolveTypes)
				throws InvalidModelRepresentation, IncompatibleModelVersionsException {
			String current = type;
			while (!current.isEmpty()) {
				this.chain.add(current);
				this.kind = current;
				if (!resolveTypes || current.startsWith(BASIC_PREFIX)) {
					break;
				}
				Element model = parse(model(current, repository));
				NamedNodeMap modelAttributes = model.getAttributes();
				for (int i = 0; i < modelAttributes.getLength(); i++) {
					this.attributes.putIfAbsent(modelAttributes.item(i).getNodeName(),
							modelAttributes.item(i).getNodeValue());
				}
				for (Element child : children(model)) {
					this.children.putIfAbsent(child.getTagName(), child.getAttribute(TYPE));
				}
				current = model.getAttribute(TYPE);
			}
		}

		private static String model(final String type, final IModelRepository repository)
				throws InvalidModelRepresentation, IncompatibleModelVersionsException {
			try {
				return repository.getModel(type);
			} catch (VslException e) {
				throw new InvalidModelRepresentation("The model of type " + type + " cannot be read", e);
			}
		}
	}
}
