package cn.melneria.api.web;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Handler methods in this class map under the /api/ path prefix.
 */
@RequestMapping("/api/")
public class ApiController {
}
