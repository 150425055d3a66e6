/*
 * Turns the preview accounts service's permission JSON into MasterAccount objects, each with its
 * list of PreflightPublication objects, and builds both through the injected EntityFactory.
 * readTree reads the whole stream into a tree, and each element of the outer array becomes one
 * account. Each account's publications are created first, with that account's id, so that the
 * account can then be created holding them.
 */
package pl.evdedex.metro.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.model.preflight.PreflightPublication;

/**
 * Parses the permissions response of the preview accounts service: a JSON array of master accounts,
 * each {"id", "title", "permissions": [...], "publications": [{"id", "name", "href",
 * "permissions": [...]}]}.
 */
@Singleton
public class AmasParser {
    @Inject EntityFactory _entityFactory;

    private final ObjectMapper _mapper = new ObjectMapper();

    @Inject
    public AmasParser() {
    }

    /**
     * Null when the document holds no account list.
     */
    public ArrayList<MasterAccount> parsePermissionResponse(InputStream inputStream) throws IOException {
        JsonNode root = _mapper.readTree(inputStream);
        // An empty document or a top-level object instead of an array gives null rather than an
        // empty list, so callers must handle null separately from an account list with no entries.
        if (root == null || !root.isArray())
            return null;

        ArrayList<MasterAccount> accounts = new ArrayList<MasterAccount>();
        for (JsonNode account : root) {
            // path never returns null: a missing key gives a missing node, and asText(null) turns
            // it into null. An account without an id is still created, and so are its
            // publications, with a null account id.
            String accountId = account.path("id").asText(null);
            ArrayList<PreflightPublication> publications = new ArrayList<PreflightPublication>();
            // A missing publications key gives a missing node, which iterates no children, so the
            // account gets an empty publication list.
            for (JsonNode publication : account.path("publications")) {
                publications.add(_entityFactory.createPreflightPublication(accountId, publication.path("id").asText(null),
                        publication.path("name").asText(null), publication.path("href").asText(null), readStrings(publication.path("permissions"))));
            }
            accounts.add(_entityFactory.createMasterAccount(accountId, account.path("title").asText(null), readStrings(account.path("permissions")), publications));
        }
        return accounts;
    }

    private static ArrayList<String> readStrings(JsonNode array) {
        ArrayList<String> strings = new ArrayList<String>();
        // Each entry is taken as text whatever its JSON type, so the number 3 becomes "3". A
        // missing array iterates nothing and gives an empty list.
        for (JsonNode value : array)
            strings.add(value.asText());
        return strings;
    }
}
