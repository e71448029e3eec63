/*
 * Checks that with oceanbase.enabled=true the container's SqlSessionFactory pages mapper queries.
 * setUp builds a five-row test_page table and registers PageMapper on that factory once. Each
 * paging test then calls the mapper through a SqlSessionTemplate and checks both the rows and the
 * total the returned Page reports. A separate test builds a post-processor by hand with a config
 * path that does not exist and expects bean creation to fail.
 */
package com.product.storage.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.product.storage.template.JdbcTestConfig;

import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** With oceanbase.enabled=true the post-processor installs PageHelper's PageInterceptor, which pages mapper queries. */
@SpringJUnitConfig({ JdbcTestConfig.class, SqlSessionBeanFactoryPostProcessor.class, PageInterceptorInstallTest.Placeholders.class })
@TestPropertySource(properties = "oceanbase.enabled=true")
class PageInterceptorInstallTest {

	// Listed among the component classes, so its static @Bean method registers the configurer that
	// resolves ${...} placeholders in the beans.
	static class Placeholders {
		@Bean
		static PropertySourcesPlaceholderConfigurer placeholders() {
			return new PropertySourcesPlaceholderConfigurer();
		}
	}

	public interface PageMapper {
		@Select("SELECT id FROM test_page ORDER BY id")
		List<Long> ids();

		/**
		 * Same SQL as ids(), but paging comes from the RowBounds argument instead of
		 * PageHelper.startPage.
		 */
		@Select("SELECT id FROM test_page ORDER BY id")
		List<Long> idsIn(RowBounds rowBounds);
	}

	@Autowired
	SqlSessionFactory sqlSessionFactory;
	@Autowired
	JdbcTemplate jdbc;
	PageMapper mapper;

	@BeforeEach
	void setUp() {
		jdbc.execute("DROP TABLE IF EXISTS test_page");
		jdbc.execute("CREATE TABLE test_page (id BIGINT PRIMARY KEY)");
		jdbc.execute("INSERT INTO test_page VALUES (1),(2),(3),(4),(5)");
		// The factory lives in the cached test context and is shared across tests, and MyBatis
		// rejects a mapper type added twice, so it is added only once.
		if (!sqlSessionFactory.getConfiguration().hasMapper(PageMapper.class)) {
			sqlSessionFactory.getConfiguration().addMapper(PageMapper.class);
		}
		mapper = new SqlSessionTemplate(sqlSessionFactory).getMapper(PageMapper.class);
	}

	@AfterEach
	void cleanUp() {
		jdbc.execute("DROP TABLE IF EXISTS test_page");
	}

	@Test
	void startPagePagesAMapperQuery() {
		// Page 2 of size 2 over ids 1 to 5 gives 3 and 4. The interceptor also counts every row,
		// so the Page total is 5.
		PageHelper.startPage(2, 2);
		List<Long> page = mapper.ids();

		assertEquals(Arrays.asList(3L, 4L), page);
		assertEquals(5, ((Page<?>) page).getTotal());
	}

	@Test
	void anUnreadableConfigStopsTheStart() {
		SqlSessionBeanFactoryPostProcessor processor = new SqlSessionBeanFactoryPostProcessor();
		// Sets by reflection the field the container would fill from a property, pointing it at a
		// config file that does not exist.
		ReflectionTestUtils.setField(processor, "mybatisPath", "classpath:missing-config.xml");

		assertThrows(BeanCreationException.class, () -> processor.postProcessBeforeInitialization(new SqlSessionFactoryBean(), "sqlSessionFactory"));
	}

	@Test
	void rowBoundsOffsetIsThePageNumberAndCountsTheTotal() {
		// The test expects offset 3 to be read as page 3 of size 2: pages [1,2], [3,4], [5], so
		// only 5 comes back, with a total of 5.
		List<Long> page = mapper.idsIn(new RowBounds(3, 2));

		assertEquals(Arrays.asList(5L), page);
		assertEquals(5, ((Page<?>) page).getTotal());
	}
}
