/*
 * Tests validation rules through ModelValidator against a SiteLocalModelRepository. The repository
 * uses the cache directory and remote URL that RemoteModelRepositoryFixture publishes as system
 * properties. Each rule test validates one small model and expects one specific exception. The
 * last test checks that setModel refuses a model that fails validation and leaves nothing in the
 * cache.
 */
package org.ellenix.siteLocalModelRepository.validation;

import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ElementNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleElementTypeException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleTypesException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.exceptions.ListSizeNotFitBoundariesException;
import org.ellenix.services.siteLocalModelRepository.exceptions.TypeInListNotAllowedException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ValueHigherThanUpperBoundException;
import org.ellenix.services.siteLocalModelRepository.exceptions.ValueLessThanLowerBoundException;
import org.ellenix.services.siteLocalModelRepository.repository.LocalCacheRepository;
import org.ellenix.services.siteLocalModelRepository.repository.SiteLocalModelRepository;
import org.ellenix.services.siteLocalModelRepository.validation.ModelValidator;
import org.junit.Assert;
import org.junit.Test;

/**
 * The validator rules that ModelValidatorTest leaves out, and the refusal of an invalid model.
 */
public class ModelValidatorRulesTest {

	/**
	 * Read when the test instance is built; the fixture must have set the property by then, which
	 * it does when the run starts.
	 */
	private String localRepoPath = System.getProperty("modelrepository.cache.directory");
	private SiteLocalModelRepository repository = new SiteLocalModelRepository(localRepoPath,
			System.getProperty("modelrepository.remote.url"));

	/**
	 * Every model is validated as if it lived at /example/myModel.
	 */
	private void validate(final String modelXml) throws Exception {
		ModelValidator.getInstance().validate("/example/myModel", modelXml, repository, true);
	}

	@Test(expected = ValueLessThanLowerBoundException.class)
	public void testValueBelowLowerBound() throws Exception {
		// -1 lies below the lower bound of /derived/byte.
		validate("<model><a type=\"/derived/byte\">-1</a></model>");
	}

	@Test(expected = IncompatibleTypesException.class)
	public void testValueNotANumber() throws Exception {
		// A /basic/number element whose text is not a number.
		validate("<model><a type=\"/basic/number\">ten</a></model>");
	}

	@Test(expected = ElementNotAllowedException.class)
	public void testChildOfText() throws Exception {
		// A /basic/text element may not have child elements.
		validate("<model><a type=\"/basic/text\"><b type=\"/basic/text\"/></a></model>");
	}

	@Test(expected = ListSizeNotFitBoundariesException.class)
	public void testListTooShort() throws Exception {
		// minimumEntries 2 with a single entry gives a list that is too short.
		validate("<model><a type=\"/basic/list\" minimumEntries=\"2\"><b type=\"/basic/text\"/></a></model>");
	}

	@Test(expected = TypeInListNotAllowedException.class)
	public void testTypeNotAllowedInList() throws Exception {
		// allowedTypes admits only /basic/number, so a /basic/text entry is refused.
		validate("<model><a type=\"/basic/list\" allowedTypes=\"/basic/number\">"
				+ "<b type=\"/basic/text\"/></a></model>");
	}

	@Test(expected = IncompatibleElementTypeException.class)
	public void testInheritedChildRedefined() throws Exception {
		// Stores a composed model whose child first has type /derived/byte, so the next model can
		// inherit it.
		repository.setModel("/test/pair",
				"<model type=\"/basic/composed\"><first type=\"/derived/byte\"/></model>");
		// Redefining the inherited child first with /basic/text conflicts with its type in
		// /test/pair.
		validate("<model><p type=\"/test/pair\"><first type=\"/basic/text\"/></p></model>");
	}

	@Test(expected = InvalidModelRepresentation.class)
	public void testNotWellFormed() throws Exception {
		// The a element is never closed, so the XML is not well-formed.
		validate("<model><a type=\"/basic/text\"></model>");
	}

	@Test
	public void testInvalidModelIsNotStored() throws Exception {
		try {
			// 300 lies above the upper bound of /derived/byte; setModel reports this as a
			// VslException whose cause is the validator's exception.
			repository.setModel("/test/invalid", "<model type=\"/derived/byte\">300</model>");
			Assert.fail("An invalid model was stored");
		} catch (VslException e) {
			Assert.assertTrue(e.getCause() instanceof ValueHigherThanUpperBoundException);
		}
		// A new LocalCacheRepository on the same directory confirms that the refused model was not
		// written.
		Assert.assertFalse(new LocalCacheRepository(localRepoPath).modelExists("/test/invalid"));
	}
}
