// Stand-in for the GraphQL engine library: the result of executing a query.
package com.garletia.apiquery.graphql;

import java.util.Map;

import scala.Option;

public interface GraphQLService {

    final class GraphQLServiceResult {

        private final Map<String, Object> specificationValue;
        private final Option<String> resultingCacheControl;

        public GraphQLServiceResult(Map<String, Object> specificationValue, Option<String> resultingCacheControl) {
            this.specificationValue = specificationValue;
            this.resultingCacheControl = resultingCacheControl;
        }

        /** The response as the GraphQL specification shapes it: data, errors, extensions. */
        public Map<String, Object> specificationValue() {
            return specificationValue;
        }

        /** The Cache-Control header of the first source response that had one. */
        public Option<String> resultingCacheControl() {
            return resultingCacheControl;
        }
    }
}
